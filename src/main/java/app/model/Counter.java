/*
 * A Base that reports a linked Page, an int size and a long total.
 */
package app.model;

public interface Counter extends Base {
	Page getLinkedPage();
	int getSize();
	long getTotal();
}// interface Counter
