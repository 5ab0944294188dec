package app.routes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.LayoutIds;
import common.ViewIds;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.model.Route;

import ads.RouteClickListener;

/**
 * Rows of routes of one vehicle type: a check box for the selection, the route's name and stops,
 * the number of its vehicles running now and a details button. A tap anywhere on the row, on the
 * check box or on the details button reaches onItemClick with the tapped view; a long press
 * chooses the route alone through onItemChosen with the row's check box.
 */
class RouteRecyclerAdapter extends RecyclerView.Adapter<RouteRecyclerAdapter.RouteViewHolder> {
    private final List<Route> routes;
    private final RouteClickListener listener;
    /**
     * A copy of the selection last applied, so the fragment can tell which rows changed when the
     * shared list is edited in place.
     */
    private ArrayList<Long> selectedRouteIds;

    RouteRecyclerAdapter(List<Route> routes, ArrayList<Long> selectedRouteIds, RouteClickListener listener) {
        this.routes = routes;
        this.selectedRouteIds = new ArrayList<>(selectedRouteIds);
        this.listener = listener;
    }

    List<Long> getSelectedRouteIds() {
        return selectedRouteIds;
    }

    void setSelectedRouteIds(ArrayList<Long> selectedRouteIds) {
        this.selectedRouteIds = new ArrayList<>(selectedRouteIds);
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_route, parent, false);
        RouteViewHolder holder = new RouteViewHolder(view);

        view.setOnClickListener(v -> onClick(holder, v));
        holder.checkBox.setOnClickListener(v -> onClick(holder, v));
        holder.detailsButton.setOnClickListener(v -> onClick(holder, v));
        view.setOnLongClickListener(v -> onLongClick(holder));
        return holder;
    }

    private void onClick(RouteViewHolder holder, View view) {
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) listener.onItemClick(view, position);
    }

    private boolean onLongClick(RouteViewHolder holder) {
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return false;

        listener.onItemChosen(holder.checkBox, position);
        return true;
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        Route route = routes.get(position);

        holder.checkBox.setChecked(selectedRouteIds.contains(route.getId()));
        holder.nameView.setText(route.getName());
        holder.nameView.setBackgroundResource(route.getBackgroundRes());
        holder.descriptionView.setText(route.getDescription());
        // Only routes with vehicles running now show a count.
        holder.countView.setText(route.getCount() > 0 ? String.valueOf(route.getCount()) : "");
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    static class RouteViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView nameView;
        final TextView descriptionView;
        final TextView countView;
        final View detailsButton;

        RouteViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(ViewIds.checkbox);
            nameView = view.findViewById(ViewIds.route_name);
            descriptionView = view.findViewById(ViewIds.route_description);
            countView = view.findViewById(ViewIds.route_count);
            detailsButton = view.findViewById(ViewIds.route_details_button);
        }
    }
}
