/*
 * Holds the row-swipe host for the swipe helper's listener callback.
 */
package app.leaderboard;

import app.ui.swipe.SwipeTouchHelper;

public class ListHostDelegate implements SwipeTouchHelper.ListenerCallback {
	public final RowSwipeCallback host;

	public ListHostDelegate(RowSwipeCallback host) {
		this.host = host;
	}
}
