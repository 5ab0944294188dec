/*
 * Flattens routes grouped by vehicle type into one list of mixed items, each Integer type key
 * followed by that type's Route objects. getItemViewType tells the two apart by class, and
 * onCreateViewHolder inflates a header or a route cell to match. For headers, onBindViewHolder
 * looks up the icon and title by resource names built from the type number. Only route cells take
 * taps, which report the view, the position and the Route.
 */
package app.stops;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.LayoutIds;
import app.common.ViewIds;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.model.Route;

import ads.UiUtils;

/**
 * Routes of a stop grouped by vehicle type: a full-width header (view type 1) for each type,
 * followed by a cell (view type 2) for each of its routes.
 */
class RouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives a tap on a route cell; position indexes the mixed list, headers included.
     */
    interface OnRouteClickListener {
        void onRouteClick(View view, int position, Route route);
    }

    /**
     * Holds Integer type keys and Route objects; setRoutes clears and refills this same list
     * object, so the list passed in is changed in place.
     */
    private final List<Object> items;
    private final OnRouteClickListener listener;

    RouteAdapter(List<Object> items, OnRouteClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Replaces the items by the routes of each type, in the order of the types' keys.
     */
    void setRoutes(SparseArray<List<Route>> routes) {
        items.clear();
        for (int i = 0; i < routes.size(); i++) {
            // Example: keys 1 and 3 holding two routes and one route give [1, route, route, 3,
            // route], five items.
            items.add(routes.keyAt(i));
            items.addAll(routes.valueAt(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a Route is treated as a header, so items may hold only Route or
        // Integer values, or the header bind's cast fails.
        return items.get(position) instanceof Route ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
        final int position = viewHolder.getBindingAdapterPosition();
        // The cast to Route holds because only route cells are given a click listener.
        if (position != RecyclerView.NO_POSITION)
            listener.onRouteClick(view, position, (Route) items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            return new HeaderViewHolder(inflater.inflate(LayoutIds.item_stop_route_header, parent, false));
        }
        final RouteViewHolder viewHolder = new RouteViewHolder(inflater.inflate(LayoutIds.item_stop_route, parent, false));
        viewHolder.itemView.setOnClickListener(v -> onItemClick(viewHolder, v));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Object item = items.get(position);
        if (item instanceof Route) {
            Route route = (Route) item;
            TextView nameView = ((RouteViewHolder) viewHolder).nameView;
            nameView.setText(route.getName());
            nameView.setBackgroundResource(route.getBackgroundRes());
        } else {
            // A header item is a SparseArray key boxed as Integer, unboxed here.
            int type = (Integer) item;
            HeaderViewHolder header = (HeaderViewHolder) viewHolder;
            // For type 3 the names are ic_vehicle_type_3 and vehicle_type_3; Locale.US keeps the
            // digits ASCII whatever the device locale is.
            header.iconView.setImageResource(UiUtils.getIdentifier(null,
                    String.format(Locale.US, "ic_vehicle_type_%d", type), "drawable"));
            header.titleView.setText(UiUtils.getIdentifier(null,
                    String.format(Locale.US, "vehicle_type_%d", type), "string"));
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView titleView;

        HeaderViewHolder(View rowView) {
            super(rowView);
            iconView = rowView.findViewById(ViewIds.route_type_icon);
            titleView = rowView.findViewById(ViewIds.route_type_name);
        }
    }

    static class RouteViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        RouteViewHolder(View rowView) {
            super(rowView);
            nameView = rowView.findViewById(ViewIds.route_name);
        }
    }
}
