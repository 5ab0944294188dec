/*
 * Feeds a RecyclerView with a route's stops under direction headers, where null entries in items
 * stand for the headers. The constructor builds the list once and marks favourites: a header, the
 * forward stops, a second header unless the route is a loop, then the backward stops. View type 1
 * binds a header and type 2 a stop row. Taps on stop rows go to the listener with their adapter
 * position.
 */
package app.routes.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

class StopListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Null entries mark header rows. getItemViewType, binding and the line rules depend on where
	 * they sit.
	 */
	private final List<Stop> items;
	/**
	 * These counts come from the id lists. They fix the second header at position forwardStopCount
	 * + 1.
	 */
	private final int forwardStopCount;
	private final int backwardStopCount;
	private final boolean isLoopRoute;
	private final OnStopClickListener listener;

	private static class StopViewHolder extends RecyclerView.ViewHolder
	{
		final TextView nameView;
		final View itemView;
		final View stopIcon;
		final View bottomLine;
		final View topLine;
		final View favoriteMark;

		StopViewHolder(View view)
		{
			super(view);

			itemView = view;
			nameView = (TextView)view.findViewById(ViewIds.title);
			stopIcon = view.findViewById(ViewIds.icon);
			favoriteMark = view.findViewById(ViewIds.favorite_mark);
			topLine = view.findViewById(ViewIds.top_line);
			bottomLine = view.findViewById(ViewIds.bottom_line);
		}
	}

	private static class HeaderViewHolder extends RecyclerView.ViewHolder
	{
		final ImageView iconView;
		final TextView titleView;

		HeaderViewHolder(View view)
		{
			super(view);

			iconView = (ImageView)view.findViewById(ViewIds.icon);
			titleView = (TextView)view.findViewById(ViewIds.title);
		}
	}

	StopListAdapter(Route route, OnStopClickListener listener)
	{
		this.listener = listener;

		// A route whose hasMissingLength() is true is treated as a loop, with one header only.
		isLoopRoute = route.hasMissingLength();

		items = new ArrayList<>();

		// Position 0 is always a header.
		items.add(null);

		ArrayList<Long> forwardStops = route.getStopIds((byte) 1);
		ArrayList<Long> backwardStops = route.getStopIds((byte) 2);

		forwardStopCount = forwardStops.size();
		backwardStopCount = backwardStops.size();

		items.addAll(CityBusApplication.getCityRepository().getSortedStops(forwardStops));

		if (!isLoopRoute) {
			items.add(null);
		}

		// For a loop, the backward stops follow the forward ones with no header between them.
		items.addAll(CityBusApplication.getCityRepository().getSortedStops(backwardStops));

		List<Long> allStops = new ArrayList<>();
		allStops.addAll(forwardStops);
		allStops.addAll(backwardStops);

		List<FavStop> favList = CityBusApplication.getCityRepository().getFavStopsByIds(allStops);

		// With no favourites, each Stop keeps the flag it already holds. Otherwise every listed
		// stop is set true or false by whether its id is in the favourites.
		if ((favList != null) && !favList.isEmpty()) {
			List<Long> ids = new ArrayList<>(favList.size());

			for (FavStop stop : favList)
				ids.add(stop.getStopId());

			for (Stop stop : items) {
				if (stop != null) {
					stop.setFavorite(ids.contains(stop.getId()));
				}
			}
		}
	}

	private void onItemClicked(StopViewHolder holder, View view)
	{
		// The position is NO_POSITION while the item is being removed or a layout is pending, and
		// the click is then dropped. The position passed on counts the header rows.
		int position = holder.getBindingAdapterPosition();

		if (position != RecyclerView.NO_POSITION) {
			listener.onStopClick(view, position, items.get(position));
		}
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public int getItemViewType(final int position)
	{
		// 1 means a header and 2 a stop row; onCreateViewHolder uses the same numbers.
		return (items.get(position) == null)? 1 : 2;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
	{
		if (holder.getItemViewType() == 1) {
			HeaderViewHolder headerHolder = (HeaderViewHolder)holder;

			@DrawableRes int iconRes;
			@StringRes int titleRes;

			if (isLoopRoute) {
				iconRes = DrawableIds.ic_direction_loop;
				titleRes = StringIds.direction_loop;
			} else {
				// For a route that is not a loop, the header at 0 is forward and any other header
				// is backward.
				iconRes = (position == 0)? DrawableIds.ic_direction_forward : DrawableIds.ic_direction_backward;
				titleRes = (position == 0)? StringIds.direction_forward : StringIds.direction_backward;
			}

			headerHolder.iconView.setImageResource(iconRes);
			headerHolder.titleView.setText(titleRes);
		}

		else {
			StopViewHolder stopHolder = (StopViewHolder)holder;
			Stop stop = items.get(position);

			stopHolder.nameView.setText(stop.getName());
			stopHolder.itemView.setClickable(true);
			stopHolder.favoriteMark.setVisibility(stop.isFavorite() ? View.VISIBLE : View.INVISIBLE);
			// With 3 forward and 2 backward stops the positions are H,1,2,3,H,5,6: top lines hide at
			// 1 and 5, bottom lines at 3 and 6. A loop has no second header (H,1,2,3,4,5), so only
			// the top line at 1 and the bottom line at 5 hide.
			stopHolder.topLine.setVisibility((position == 1) || (!isLoopRoute && position == (forwardStopCount + 2))? View.INVISIBLE : View.VISIBLE);
			stopHolder.bottomLine.setVisibility((!isLoopRoute && position == forwardStopCount) || (position == items.size() - 1)? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_route_stops_header, parent, false);
			return new HeaderViewHolder(view);
		}

		View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_route_stop, parent, false);
		final StopViewHolder viewHolder = new StopViewHolder(view);
		// Only stop rows get a click listener, so headers cannot be tapped.
		view.setOnClickListener(v -> onItemClicked(viewHolder, v));

		return viewHolder;
	}

	interface OnStopClickListener
	{
		void onStopClick(View view, int position, Stop stop);
	}
}
