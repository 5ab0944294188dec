/*
 * Lists routes by id and resolves each id through the route repository at bind time. Whether to
 * show vehicle counts is read from preferences once, in the constructor, so a later change needs a
 * new adapter. Whether to show the type label is decided once for the whole list by
 * recomputeDifferentTypes. That method runs on construction and again in setRouteIds before the
 * full refresh, so every row rebinds with the current flag.
 */
package app.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import res.LayoutIds;
import res.ViewIds;

import java.util.ArrayList;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;

import ads.AppPreferences;
import ads.RouteCache;
import ads.RouteClickListener;

class RouteSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RouteCache routeStore;
    /**
     * True when at least two listed routes differ in type.
     */
    private boolean differentTypes;
    private final boolean showNumbers;
    private final RouteClickListener clickListener;
    private ArrayList<Long> routeIds;

    RouteSelectionAdapter(ArrayList<Long> routeIds, RouteClickListener clickListener) {
        this.showNumbers = AppPreferences.isShowVehiclesCount();
        this.routeIds = routeIds;
        this.clickListener = clickListener;
        this.routeStore =
                CityBusApplication.getInstance().getRouteRepository();
        recomputeDifferentTypes();
    }

    /**
     * Compares the first route's type with each later one and stops at the first difference; for
     * types 1, 1, 2 the flag is set at index 2. Ids missing from the repository are skipped, and
     * the flag stays false if the list is empty or the first route is missing.
     */
    private synchronized void recomputeDifferentTypes() {
        differentTypes = false;

        if (routeIds.isEmpty()) {
            return;
        }

        Route route;
        // compare first with rest items
        route = routeStore.getRoute(routeIds.get(0));
        if (route != null) {
            int firstRouteType = route.getType();
            for (int i = 1; i < routeIds.size(); i++) {
                route = routeStore.getRoute(routeIds.get(i));
                if (route != null && firstRouteType != route.getType()) {
                    differentTypes = true;
                    break;
                }
            }
        }
    }


    /**
     * The position is read at click time, and clicks that get NO_POSITION are dropped.
     */
    private void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
        final int position = viewHolder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            clickListener.onItemClick(view, position);
        }
    }

    private boolean onItemLongClick(RecyclerView.ViewHolder viewHolder, View view) {
        if (viewHolder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
            clickListener.onItemLongClick(view, viewHolder.getBindingAdapterPosition());
        }
        // Consumes the long press, so no tap follows it.
        return true;
    }

    @Override
    public int getItemCount() {
        return routeIds.size();
    }

    /**
     * Recomputes differentTypes before notifying, so the rebinding rows see the new flag; the
     * whole list refreshes because no per-item change is tracked.
     */
    @SuppressLint("NotifyDataSetChanged")
    void setRouteIds(ArrayList<Long> routeIds) {
        this.routeIds = routeIds;
        recomputeDifferentTypes();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RouteViewHolder vh = (RouteViewHolder) holder;

        Route route = routeStore.getRoute(routeIds.get(position));
        // A route the city no longer has leaves its row empty, not showing a recycled row's route.
        vh.itemView.setVisibility(route == null ? View.INVISIBLE : View.VISIBLE);
        if (route == null) return;

        vh.rowView.setSelected(route.isSelected());
        vh.nameView.setText(route.getName());
        vh.nameView.setTextColor(route.getColor());

        // Visibility is set on every bind because holders are reused.
        vh.numberView.setVisibility(showNumbers ? View.VISIBLE : View.GONE);

        if (showNumbers) {
            vh.numberView.setText(String.valueOf(route.getCount()));
            vh.numberView.setTextColor(route.getColor());
        }


        // shown only when the routes differ in type
        if (differentTypes) {
            vh.directionView.setVisibility(View.VISIBLE);
            vh.directionView.setText(route.getVehicleTypeShortRes());
        } else {
            vh.directionView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutIds.item_route_selection, parent, false);
        final RecyclerView.ViewHolder viewHolder = new RouteViewHolder(view);
        // The whole row is clickable, and its listeners look up the position at click time.
        view.setOnClickListener(v -> onItemClick(viewHolder, v));
        view.setOnLongClickListener(v -> onItemLongClick(viewHolder, v));
        return viewHolder;
    }


    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        TextView nameView;
        TextView numberView;
        TextView directionView;

        RouteViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            nameView = rowView.findViewById(ViewIds.route_item_name);
            directionView = rowView.findViewById(ViewIds.route_item_type);
            numberView = rowView.findViewById(ViewIds.route_item_count);
        }
    }
}
