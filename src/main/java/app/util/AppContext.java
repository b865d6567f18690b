/*
 * Wraps an Android Context as the sharing session's Environment.
 */
package app.util;

import android.content.Context;

public class AppContext implements Environment {
	public final Context androidContext;

	public AppContext(Context context) {
		androidContext = context;
	}
}
