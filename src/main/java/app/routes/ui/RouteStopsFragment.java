/*
 * Lists a route's stops in a RecyclerView. When a stop is tapped, it opens a StopArrivalsFragment
 * for that stop and route through the parent fragment's own manager. The route is looked up by the
 * id in the arguments, and the tap handler relies on the parent fragment being a
 * SyncErrorDialogFragment.
 */
package app.routes.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stops.StopArrivalsFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import res.LayoutIds;
import res.ViewIds;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

public class RouteStopsFragment extends Fragment
{
	public Route route;

	public static RouteStopsFragment newInstance(final long routeId)
	{
		RouteStopsFragment fragment = new RouteStopsFragment();

		Bundle args = new Bundle();
		args.putLong("route_id", routeId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();

		if (extras != null) {
			CityBusApplication application = CityBusApplication.getInstance();
			route = application.getRouteRepository().getRoute(extras.getLong("route_id"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final RecyclerView recyclerView = (RecyclerView)inflater.inflate(LayoutIds.fragment_route_stops, container, false);

		final Context context = recyclerView.getContext();
		recyclerView.setLayoutManager(new LinearLayoutManager(context));

		final StopListAdapter adapter = new StopListAdapter(route, (view, position, stop) -> onStopSelected(view, position, stop));

		recyclerView.setAdapter(adapter);

		return recyclerView;
	}

	private void onStopSelected(View view, int position, Stop stop)
	{
		// Without a parent fragment the tap is ignored.
		SyncErrorDialogFragment detailsFragment = (SyncErrorDialogFragment)getParentFragment();

		if (detailsFragment == null) {
			return;
		}

		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
		analytics.logEvent("stops_apply", null);

		Bundle stopsBundle = new Bundle();
		stopsBundle.putLong("stop_id", stop.getId());
		stopsBundle.putLong("route_id", route.getId());

		StopArrivalsFragment fragment = new StopArrivalsFragment();
		fragment.setArguments(stopsBundle);

		// This check comes after the analytics event, so a detached fragment still logs the tap
		// but opens nothing.
		if (!isAdded()) {
			return;
		}

		FragmentManager fragmentManager = detailsFragment.getParentFragmentManager();
		// The collapse is requested first, and the replacement follows 100 ms later. The posted
		// code touches only the captured manager and fragment.
		detailsFragment.collapseSheet();

		// Add the stop fragment after a 100 ms delay
		new Handler().postDelayed(() -> addStopsFragment(fragmentManager, fragment), 100);
	}

	private static void addStopsFragment(FragmentManager fragmentManager, StopArrivalsFragment fragment)
	{
		// A commit after state is saved would throw, so a tap that lands after onSaveInstanceState
		// is dropped.
		if (fragmentManager.isStateSaved()) {
			return;
		}

		// Adding to the back stack under the same name lets Back return to the previous content.
		fragmentManager.beginTransaction()
				.replace(ViewIds.fragment_container, fragment, "stops_smart_fragment")
				.addToBackStack("stops_smart_fragment")
				.commit();
	}
}
