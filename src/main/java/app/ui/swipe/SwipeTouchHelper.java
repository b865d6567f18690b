/*
 * Rows can only be swiped left and never dragged, and each row's swipability is asked of
 * adapterListener whenever movement flags are computed. With no adapterListener no row gets swipe
 * flags, so onSwiped only runs once one is set. While a row slides, onChildDraw paints the red
 * band and white label in the uncovered space, then lets the default drawing move the row.
 */
package app.ui.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.leaderboard.SectionedTableFragment;

/**
 * Swipe-to-delete for a SectionedTableFragment's rows: a row the fragment lets edit can be swiped
 * left over a red "Delete" band, and the swipe hands its index path to removeItemAt().
 */
public class SwipeTouchHelper extends ItemTouchHelper.Callback {
    /** Something that keeps a swipe helper. */
    public interface ListenerCallback {
    }

    public SectionedTableFragment adapterListener;
    public RecyclerView recyclerView;
    public View.OnTouchListener touchListener;
    private final Paint background = new Paint();
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwipeTouchHelper(Context context) {
        background.setColor(0xffd32f2f);
        label.setColor(0xffffffff);
        label.setTextAlign(Paint.Align.RIGHT);
        // 16 scaled pixels turned into pixels, so the label follows the user's font size setting.
        label.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
        boolean editable = adapterListener != null && adapterListener.canEditItem(holder);
        // Drag flags of 0 turn off reordering; rows the fragment won't edit get no swipe flag and
        // stay put.
        return makeMovementFlags(0, editable ? ItemTouchHelper.LEFT : 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
        // The holder must be a RowHolder; a null path means nothing is removed, otherwise the
        // fragment gets a new IndexPath built from it.
        SectionedTableFragment.IndexPath path = ((SectionedTableFragment.RowHolder) holder).indexPath();
        if (path != null)
            adapterListener.removeItemAt(new SectionedTableFragment.IndexPath(path));
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View row = holder.itemView;
        // dX is negative while swiping left, so the band runs back from the right edge by its
        // size, e.g. dX = -120 fills the rightmost 120 pixels. The label sits one text size in
        // from that edge, a third of a text size below the row's middle.
        if (dX < 0) {
            c.drawRect(row.getRight() + dX, row.getTop(), row.getRight(), row.getBottom(), background);
            c.drawText("Delete", row.getRight() - label.getTextSize(),
                    (row.getTop() + row.getBottom()) / 2f + label.getTextSize() / 3, label);
        }
        super.onChildDraw(c, rv, holder, dX, dY, actionState, isCurrentlyActive);
    }
}
