/*
 * Fills the schedule page from the route found by the route_id argument. Working hours and
 * interval go through formatted strings, the fare comes from the route itself, and the note shows
 * only when it has text.
 */
package app.routes.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;

/**
 * The route's working hours, interval between vehicles, fare and note.
 */
public class RouteScheduleFragment extends Fragment
{
	/**
	 * Stores routeId under route_id, the key onCreateView reads back; fragment arguments are kept
	 * when the fragment is re-created, unlike constructor fields.
	 */
	public static RouteScheduleFragment newInstance(final long routeId)
	{
		RouteScheduleFragment fragment = new RouteScheduleFragment();

		Bundle args = new Bundle();
		args.putLong("route_id", routeId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.fragment_route_schedule, container, false);
		// requireArguments throws when the fragment was made without newInstance, and the route's
		// fields are read with no null check, so the id must name a known route.
		Route route = CityBusApplication.getInstance().getRouteRepository().getRoute(requireArguments().getLong("route_id"));

		((TextView)view.findViewById(ViewIds.route_hours)).setText(getString(StringIds.route_hours, route.getWorkStart(), route.getWorkEnd()));
		((TextView)view.findViewById(ViewIds.route_interval)).setText(getString(StringIds.route_interval, route.getIntervalMin(), route.getIntervalMax()));
		((TextView)view.findViewById(ViewIds.route_price)).setText(route.getPriceText(getContext()));

		TextView noteView = view.findViewById(ViewIds.route_note);
		noteView.setText(route.getNote());
		// TextUtils.isEmpty is true for both null and "", so a missing note hides the view
		// entirely and leaves no blank gap.
		noteView.setVisibility(TextUtils.isEmpty(route.getNote()) ? View.GONE : View.VISIBLE);

		return view;
	}
}
