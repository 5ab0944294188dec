/*
 * Binds each Arrival to a row that shows the route's vehicle icon and coloured name, the vehicle's
 * subtitle, the time left in the arrival's colour, and its label. The list, getItem and
 * clickListener come from ArrivalsAdapter, which is constructed here with false as its third
 * argument. A tap on a row passes the tapped view and the row's current adapter position to the
 * click listener.
 */
package app.stops;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import j5.LayoutIds;
import j5.StringIds;
import j5.ViewIds;

import java.util.List;

import ua.in.citybus.model.Arrival;
import ua.in.citybus.model.Route;

import ads.RouteClickListener;

/**
 * Arrivals at one stop: the route, where the vehicle is heading, the minutes left and the time.
 */
class ArrivalsListAdapter extends ArrivalsAdapter<ArrivalsListAdapter.ArrivalViewHolder> {

	ArrivalsListAdapter(List<Arrival> arrivals, RouteClickListener clickListener) {
		super(arrivals, clickListener, false);
	}

	private void onItemClick(ArrivalViewHolder viewHolder, View view) {
		// A row that is being removed or is not yet laid out has NO_POSITION, so a tap on it is
		// dropped instead of reaching the listener with a wrong index.
		final int position = viewHolder.getBindingAdapterPosition();
		if (position != RecyclerView.NO_POSITION)
			clickListener.onItemClick(view, position);
	}

	@Override
	public ArrivalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_stop_arrival, parent, false);
		final ArrivalViewHolder viewHolder = new ArrivalViewHolder(view);
		// The listener is attached once per created holder, not on each bind; it reads the
		// position when the tap happens, so recycled rows report their current item.
		view.setOnClickListener(v -> onItemClick(viewHolder, v));
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ArrivalViewHolder viewHolder, int position) {
		Arrival arrival = getItem(position);
		Route route = arrival.getVehicle().getRoute();

		viewHolder.iconView.setImageResource(route.getVehicleIconRes());
		viewHolder.nameView.setBackgroundResource(route.getBackgroundRes());
		viewHolder.nameView.setText(route.getName());
		viewHolder.subtitleView.setText(arrival.getVehicle().getSubtitle());
		// getMinutes() counts seconds: 150 shows 2.
		viewHolder.minutesView.setTextColor(arrival.getColor());
		// Integer division truncates toward zero, so -45 also shows 0, and 119 shows 1.
		viewHolder.minutesView.setText(viewHolder.itemView.getContext()
				.getString(StringIds.arrival_minutes, arrival.getMinutes() / 60));
		viewHolder.timeView.setText(arrival.getLabel());
	}

	static class ArrivalViewHolder extends RecyclerView.ViewHolder {
		final ImageView iconView;
		final TextView nameView;
		final TextView subtitleView;
		final TextView minutesView;
		final TextView timeView;

		ArrivalViewHolder(View rowView) {
			super(rowView);
			iconView = rowView.findViewById(ViewIds.vehicle_icon);
			nameView = rowView.findViewById(ViewIds.route_name);
			subtitleView = rowView.findViewById(ViewIds.vehicle_subtitle);
			minutesView = rowView.findViewById(ViewIds.arrival_minutes);
			timeView = rowView.findViewById(ViewIds.arrival_time);
		}
	}
}
