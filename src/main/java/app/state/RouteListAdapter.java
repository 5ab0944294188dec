/*
 * Binds arrival rows for a RecyclerView, using getItem, clickListener, selectedArrival and
 * highlightAll from ArrivalsAdapter. Each bind looks up the full Route by the vehicle's route id
 * through the application's route repository. The row background comes from a drawable cache
 * filled once in the constructor. Taps and long presses go to clickListener with the holder's
 * position as it is at click time.
 */
package app.state;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.stops.ArrivalsAdapter;

import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Arrival;
import ua.in.citybus.model.Route;

import ads.RouteClickListener;
import ads.UiUtils;

// Display arrivals as list
class RouteListAdapter extends ArrivalsAdapter<RouteListAdapter.RouteListViewHolder> {
    /**
     * Row backgrounds keyed by colour index or route type; the cache holds 13 entries, with keys
     * -1 and 0 to 11.
     */
    private final LongSparseArray<Drawable> drawableCache = new LongSparseArray<>(23);

    RouteListAdapter(List<Arrival> arrivals, RouteClickListener clickListener,
                     boolean showAllRoutes, Context context
    ) {
        super(arrivals, clickListener, showAllRoutes);
        // row backgrounds by colour index (0..11), -1 for the default one
        drawableCache.put(-1L, ContextCompat.getDrawable(context, DrawableIds.bg_rounded_default));

        // Resolves bg_rounded_all_0 through bg_rounded_all_11 by name; Locale.US keeps the digits
        // ASCII.
        for (int i = 0; i < 12; i++) {
            drawableCache.put(i, ContextCompat.getDrawable(context, UiUtils.getIdentifier(context,
                    String.format(Locale.US, "bg_rounded_all_%d", i), "drawable")));
        }
    }


    /**
     * NO_POSITION means the holder is not bound to a valid item, for example while an update is
     * pending, so the click is dropped instead of passing a bad index.
     */
    private void onItemClick(RouteListViewHolder viewHolder, View view) {
        final int position = viewHolder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION)
            clickListener.onItemClick(view, position);
    }

    private boolean onItemLongClick(RouteListViewHolder viewHolder, View view) {
        final int position = viewHolder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION)
            clickListener.onItemLongClick(view, position);
        // Always consumes the long press, so no tap follows it.
        return true;
    }

    @Override
    public void onBindViewHolder(RouteListViewHolder viewHolder, int position) {
        Arrival arrival = getItem(position);

        // The route is fetched again from the repository on each bind; the Route reached through
        // the vehicle supplies only its id.
        Route route = CityBusApplication.getInstance().getRouteRepository().getRoute(
                arrival.getVehicle().getRoute().getId());

        Context context = viewHolder.itemView.getContext();
        viewHolder.rowContainer.setSelected(arrival.getVehicle().equals(selectedArrival));

        // The key is the colour index when highlightAll is set, and the route type otherwise. A
        // key not in the cache gives null, and the row then loses its background.
        viewHolder.rowContainer.setBackground(drawableCache.get(highlightAll ? route.getColorIndex() :
                route.getType()));

        int textColorId = ContextCompat.getColor(context, arrival.getVehicle().isHighlighted() ?
                ColorIds.text_highlighted : android.R.color.white);

        viewHolder.nameView.setTextColor(textColorId);
        viewHolder.nameView.setText(route.getName());

        viewHolder.subtitleView.setBackgroundResource(arrival.getVehicle().isHighlighted() ?
                DrawableIds.bg_label_highlighted : DrawableIds.bg_label);

        viewHolder.subtitleView.setTextColor(highlightAll ? route.getColor() :
                ContextCompat.getColor(context, route.getMarkerColorRes()));

        viewHolder.subtitleView.setText(arrival.getVehicle().getSubtitle());

        int trackColor = arrival.getColor();
        viewHolder.minutesView.setTextColor(trackColor);
        // Whole minutes by integer division: 150 shows 2, and 59 shows 0.
        viewHolder.minutesView.setText(String.valueOf(arrival.getMinutes() / 60));

        viewHolder.badgeView.setTextColor(trackColor);
        // Two flags pick the markers. Just departed and estimated shows the live marker, just
        // departed and not estimated shows the badge, and not just departed shows only the
        // scheduled marker.
        viewHolder.badgeView.setVisibility(arrival.isJustDeparted() && !arrival.isEstimated() ? View.VISIBLE : View.GONE);

        viewHolder.scheduledMarker.setVisibility(arrival.isJustDeparted() ? View.GONE : View.VISIBLE);
        viewHolder.liveMarker.setVisibility(arrival.isJustDeparted() && arrival.isEstimated() ? View.VISIBLE : View.GONE);
    }

    @Override
    public  RouteListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutIds.item_arrival, parent, false);
        final  RouteListViewHolder viewHolder = new  RouteListViewHolder(view);
        // Listeners are set once per holder and read the position at click time, so rebinding
        // needs no new listeners.
        viewHolder.rowContainer.setOnClickListener(v -> onItemClick(viewHolder, v));
        viewHolder.rowContainer.setOnLongClickListener(v -> onItemLongClick(viewHolder, v));
        return viewHolder;
    }

    static class RouteListViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView subtitleView;
        final TextView minutesView;
        final TextView badgeView;
        final View liveMarker;
        final View scheduledMarker;

        final LinearLayout rowContainer;

        RouteListViewHolder(View rowView) {
            super(rowView);
            rowContainer = rowView.findViewById(ViewIds.route_container);
            nameView = rowView.findViewById(ViewIds.route_name);
            subtitleView = rowView.findViewById(ViewIds.vehicle_label);
            minutesView = rowView.findViewById(ViewIds.arrival_minutes);
            badgeView = rowView.findViewById(ViewIds.arrival_badge);
            liveMarker = rowView.findViewById(ViewIds.arrival_live);
            scheduledMarker = rowView.findViewById(ViewIds.arrival_scheduled);
        }
    }
}
