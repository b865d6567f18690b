/*
 * Swipe touch helper for a sectioned table fragment; it keeps a reference to that fragment and
 * adds no behaviour of its own.
 */
package app.leaderboard;

import android.content.Context;

import app.ui.swipe.SwipeTouchHelper;

public class RowSwipeCallback extends SwipeTouchHelper
{
    private final SectionedTableFragment fragment;

	public RowSwipeCallback( SectionedTableFragment fragment, Context context)
	{
		super( context );

        this.fragment = fragment;
	}
}
