/*
 * Binds saved favourite routes to a RecyclerView, showing each favourite's name and its routes in
 * a nested RouteListAdapter. Taps on a row or its delete button go to the ItemClickListener with
 * the holder's current position, and the listener tells them apart by the clicked view's id.
 * Pressing the drag handle starts a drag through the ItemTouchHelper passed to setTouchHelper.
 * Moves reorder the backing list in place. When a drag ends, the items get descending order values
 * and the whole list is saved through the city repository.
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
import res.StringIds;
import res.ViewIds;

import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.FavRoute;

import ads.ItemClickListener;
import ads.SwipeDragCallback;

class FavRouteAdapter extends RecyclerView.Adapter<FavRouteAdapter.FavRouteViewHolder>
        implements SwipeDragCallback.SwipeActionListener {
    /**
     * The list is the caller's own instance: FavouriteRoutesFragment removes deleted items from
     * it, and moves here reorder that same list.
     */
    private final List<FavRoute> routes;
    private final ItemClickListener listener;
    /**
     * Null until setTouchHelper runs; it must be set before any drag handle is pressed, since
     * onRowTouch calls it directly.
     */
    private ItemTouchHelper touchHelper;

    static class FavRouteViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final RecyclerView routesList;
        final ImageView dragHandle;
        final ImageView deleteButton;

        FavRouteViewHolder(View v) {
            super(v);
            nameView = v.findViewById(ViewIds.name);
            routesList = v.findViewById(ViewIds.routes_list);
            dragHandle = v.findViewById(ViewIds.drag_handle);
            deleteButton = v.findViewById(ViewIds.delete_button);
        }
    }

    FavRouteAdapter(List<FavRoute> routes, ItemClickListener listener) {
        this.routes = routes;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FavRouteViewHolder holder, final int position) {
        FavRoute route = routes.get(position);
        TextView txv = holder.nameView;
        // An empty name shows the unnamed-favourite string instead.
        if (route.getName().length() > 0) {
            txv.setText(route.getName());
        } else {
            txv.setText(StringIds.unnamed_favourite);
        }
        holder.routesList.setItemAnimator(null);
        // A new nested adapter is built on every bind, so a recycled holder always shows the
        // routes of the favourite now bound to it, not those of its previous one.
        RouteListAdapter adapter = new RouteListAdapter(route.getRoutesList());
        holder.routesList.setAdapter(adapter);
    }

    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public FavRouteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutIds.item_fav_route, parent, false);

        FavRouteViewHolder holder = new FavRouteViewHolder(view);
        // One listener per holder, which reads the position at click time, because moves and
        // removals change a holder's position after creation.
        View.OnClickListener clickListener = v -> onRowClick(holder, v);
        view.setOnClickListener(clickListener);

        // The delete button shares the row listener; the receiver distinguishes it by v.getId().
        holder.deleteButton.setOnClickListener(clickListener);
        holder.dragHandle.setOnTouchListener((v, me) -> onRowTouch(holder, v, me));
        return holder;
    }

    private void onRowClick(@NonNull FavRouteViewHolder holder, View v) {
        // NO_POSITION means the holder is being removed or not yet laid out, so the click is
        // dropped.
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemClick(v, position);
        }
    }

    private boolean onRowTouch(@NonNull FavRouteViewHolder holder, View v, MotionEvent me) {
        // Starting the drag on ACTION_DOWN lets the handle drag the row at once, with no long
        // press; returning false leaves the event to other handlers.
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
        // Remove-then-insert moves one item, e.g. moving from 0 to 2 in [A,B,C] gives [B,C,A].
        routes.add(toPosition, routes.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onDragEnded() {
        // Orders run from count down to 1, so the top row gets the highest value; with three
        // favourites they are 3, 2, 1. The list is saved once per drag, not once per move.
        int count = routes.size();
        for (int i = 0; i < count; i++) {
            routes.get(i).setOrder(count - i);
        }
        CityBusApplication.getCityRepository().saveFavRoutes(routes);
    }

    void setTouchHelper(ItemTouchHelper helper) {
        touchHelper = helper;
    }
}
