/*
 * Binds saved favourite stops to a RecyclerView, showing each stop's name. A row tap or
 * delete-button tap goes to the RouteClickListener's onItemClick, and a row long press goes to
 * onItemLongClick, each with the holder's current position. Pressing the drag handle starts a drag
 * through the ItemTouchHelper that setTouchHelper must supply beforehand. Moves reorder the shared
 * list in place. When the drag ends, the stops get descending order values and the list is saved
 * through the city repository.
 */
package favourites;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import res.LayoutIds;
import res.ViewIds;

import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.FavStop;

import ads.RouteClickListener;
import ads.SwipeDragCallback;

class FavStopAdapter extends RecyclerView.Adapter<FavStopAdapter.StopViewHolder>
        implements SwipeDragCallback.SwipeActionListener {
    /**
     * The list is the caller's own instance: FavouriteStopsFragment removes deleted stops from it,
     * and moves here reorder that same list.
     */
    private final List<FavStop> stops;
    private final RouteClickListener listener;
    /**
     * Null until setTouchHelper runs; it must be set before any drag handle is pressed.
     */
    private ItemTouchHelper touchHelper;

    static class StopViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageView dragHandle;
        final ImageView deleteButton;

        StopViewHolder(View v) {
            super(v);
            nameView = v.findViewById(ViewIds.name);
            dragHandle = v.findViewById(ViewIds.drag_handle);
            deleteButton = v.findViewById(ViewIds.delete_button);
        }
    }

    FavStopAdapter(List<FavStop> stops, RouteClickListener listener) {
        this.stops = stops;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public void onBindViewHolder(@NonNull StopViewHolder holder, final int position) {
        FavStop stop = stops.get(position);
        holder.nameView.setText(stop.getName());
    }

    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public StopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutIds.item_fav_stop, parent, false);

        StopViewHolder holder = new StopViewHolder(view);
        View.OnClickListener clickListener;
        // The row and the delete button share one listener; the receiver tells them apart by the
        // clicked view's id.
        clickListener = v -> onStopClick(holder, v);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(v -> onStopLongClick(holder, v));
        holder.deleteButton.setOnClickListener(clickListener);
        holder.dragHandle.setOnTouchListener((v, me) -> onStopTouch(holder, v, me));
        return holder;
    }

    private void onStopClick(@NonNull StopViewHolder holder, View v) {
        // The position is read at click time, because moves and removals shift holders;
        // NO_POSITION means the row is mid-removal and the click is dropped.
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemClick(v, position);
        }
    }

    /**
     * A long press is consumed, by returning true, only when a valid position was found; otherwise
     * the view's default handling continues.
     */
    private boolean onStopLongClick(@NonNull StopViewHolder holder, View v) {
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemLongClick(v, position);
            return true;
        }
        return false;
    }

    private boolean onStopTouch(@NonNull StopViewHolder holder, View v, MotionEvent me) {
        // ACTION_DOWN on the handle starts the drag without a long press; returning false leaves
        // the event to other handlers.
        if (me.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchHelper.startDrag(holder);
        }
        return false;
    }

    /**
     * Swipes trigger no action in this adapter.
     */
    @Override
    public void onSwiped(int position) {
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        // One item moves by remove-then-insert, e.g. moving from 2 to 0 in [A,B,C] gives [C,A,B].
        stops.add(toPosition, stops.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onDragEnded() {
        // Orders run from count down to 1, so the top stop gets the highest value. The whole list
        // is saved once, after the drag.
        int count = stops.size();
        for (int i = 0; i < count; i++) {
            stops.get(i).setOrder(count - i);
        }
        CityBusApplication.getCityRepository().saveFavStops(stops);
    }

    void setTouchHelper(ItemTouchHelper helper) {
        touchHelper = helper;
    }
}
