/*
 * Lists routes with their name, vehicle icon and selected state, and toggles that state in place
 * when a row is tapped. The adapter keeps the caller's list, not a copy. Toggles therefore change
 * the Route objects that the caller later reads, e.g. when a favourite is saved from them or
 * applied by collecting isSelected.
 */
package favourites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import res.LayoutIds;
import res.ViewIds;

import java.util.List;

import ua.in.citybus.model.Route;

class RouteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Route> routes;

    RouteListAdapter(List<Route> routes) {
        this.routes = routes;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Route route = routes.get(position);

        // The cast holds because onCreateViewHolder only ever creates RouteViewHolder.
        RouteViewHolder routeHolder = (RouteViewHolder)holder;
        routeHolder.nameView.setText(route.getName());
        routeHolder.iconView.setImageResource(route.getVehicleIconRes());
        // The selected state is set on the row's root view, so its selected appearance follows
        // Route.isSelected on every bind.
        routeHolder.container.setSelected(route.isSelected());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutIds.item_route, parent, false);

        RouteViewHolder holder = new RouteViewHolder(view);
        view.setOnClickListener(v ->  onRouteClick(holder, v));
        return holder;
    }

    private void onRouteClick(RouteViewHolder holder, View v) {
        // The position is read at click time; NO_POSITION means the row is mid-removal and the tap
        // is ignored.
        int position = holder.getBindingAdapterPosition();

        if (position != RecyclerView.NO_POSITION) {
            Route route = routes.get(position);
            // The Route itself is toggled and only its row is redrawn, which rebinds it with the
            // new state.
            route.toggleSelected();

            notifyItemChanged(position);
        }
    }

    static class RouteViewHolder extends RecyclerView.ViewHolder {
        final View container;
        final TextView nameView;
        final ImageView iconView;

        RouteViewHolder(View containerView) {
            super(containerView);
            container = containerView;
            nameView = containerView.findViewById(ViewIds.name);
            iconView = containerView.findViewById(ViewIds.icon);
        }
    }
}
