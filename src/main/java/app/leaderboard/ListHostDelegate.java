package app.leaderboard;

import app.ui.SwipeTouchHelper;

/**
 * Keeps the RowSwipeCallback it was built with in host.
 */
public class ListHostDelegate implements SwipeTouchHelper.ListenerCallback {
	public final SectionedTableFragment.RowSwipeCallback host;

	public ListHostDelegate(SectionedTableFragment.RowSwipeCallback host) {
		this.host = host;
	}
}
