/*
 * Turns RecyclerView swipe and drag gestures into SwipeActionListener calls, with each gesture
 * allowed or blocked by the constructor flags. Long-press drag is off, so a drag starts only
 * through ItemTouchHelper.startDrag. During a drag, onMove reports every step and records the
 * first and last positions, and clearView uses them to call onDragEnded only when the item ended
 * in a different place.
 */
package ads;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDragCallback extends ItemTouchHelper.Callback {

    private final SwipeActionListener listener;
    private final boolean swipeEnabled;
    private final boolean dragEnabled;
    /**
     * -1 means no drag is in progress.
     */
    private int dragFromPosition = -1;
    private int dragToPosition = -1;

    public SwipeDragCallback(SwipeActionListener listener, boolean swipeEnabled, boolean dragEnabled) {
        this.listener = listener;
        this.swipeEnabled = swipeEnabled;
        this.dragEnabled = dragEnabled;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onSwiped(viewHolder.getBindingAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A drag from 2 to 5 triggers onDragEnded, but one that returns to 2, or a swipe with no
        // move, does not.
        if (dragToPosition != dragFromPosition) {
            listener.onDragEnded();
        }
        dragToPosition = -1;
        dragFromPosition = -1;
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = dragEnabled ? (ItemTouchHelper.UP | ItemTouchHelper.DOWN) : 0;
        final int swipeFlags = swipeEnabled ? (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) : 0;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades the item linearly as it slides: at half the list width the alpha is 0.5.
            float alpha = 1.0f - Math.abs(dX) / (float) recyclerView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Only the first move of a drag sets the start position.
        if (dragFromPosition == -1) {
            dragFromPosition = source.getBindingAdapterPosition();
        }
        dragToPosition = target.getBindingAdapterPosition();
        listener.onMoved(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        // Returning true tells ItemTouchHelper the move was carried out, so it keeps following the
        // drag.
        return true;
    }

    public interface SwipeActionListener {
        void onSwiped(int position);

        void onMoved(int position, int target);

        void onDragEnded();
    }
}
