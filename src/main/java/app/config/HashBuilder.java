/*
 * Builds an int hash starting at 17 and mixing each value as hash*37+x.
 */
package app.config;

import app.core.ValueBase;

public class HashBuilder implements ValueBase {
	public int hash;
	
	public HashBuilder() {
		hash = 17;
	}
	
	public void mix(int x) {
		hash = hash * 37 + x;
	}
	
	public void mixLong(long x) {
		mix((int)(x ^ (x >> 32)));
	}
}
