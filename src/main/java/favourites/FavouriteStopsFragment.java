/*
 * Shows the saved favourite stops on the stops tab and reacts to taps on them. Stops are loaded
 * into the stops field when the view is built and shared with a FavStopAdapter that supports drag
 * reordering; an empty list shows the empty view. The delete button removes a stop from storage
 * and from the list. A row tap either selects the stop on the map through the tracking fragment's
 * MapViewModel or opens its arrivals screen. A long press always opens the arrivals screen.
 * Opening it dismisses the parent's panel, then after 100 ms replaces the fragment container with
 * a StopArrivalsFragment on the back stack.
 */
package favourites;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.util.List;

import app.stops.StopArrivalsFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;

import app.state.MapViewModel;
import app.state.TrackingFragment;

import ads.RouteClickListener;
import ads.SwipeDragCallback;
import ui.ListDividerDecoration;

public class FavouriteStopsFragment extends Fragment {
    /**
     * Assigned in onCreateView and shared with the adapter, so removals made here shrink the
     * adapter's list too.
     */
    private List<FavStop> stops;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.stops = CityBusApplication.getCityRepository().getFavStops();

        View view = inflater.inflate(LayoutIds.fragment_favourites_list, container, false);

        TextView descView = view.findViewById(ViewIds.description);
        descView.setText(StringIds.fav_stops_hint);

        View emptyView = view.findViewById(ViewIds.empty_view);
        View listView = view.findViewById(ViewIds.list_container);
        RecyclerView recyclerView = view.findViewById(ViewIds.recycler_view);
        ListDividerDecoration divider;

        if (!stops.isEmpty()) {
            FavStopAdapter adapter = new FavStopAdapter(stops, new RouteClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    if (v.getId() == ViewIds.delete_button) {
                        // The stop is deleted from storage first, then removed from the shared
                        // list at the same position.
                        FavStop stop = stops.get(position);
                        CityBusApplication.getCityRepository().deleteFavStop(stop);
                        FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("stops_delete", null);

                        stops.remove(position);
                        // When the last stop goes, the list is hidden; otherwise the adapter is
                        // told about just the one removed row.
                        if (stops.isEmpty()) {
                            showEmptyState(listView, emptyView);
                        } else {
                            recyclerView.getAdapter().notifyItemRemoved(position);
                        }
                    } else {
                        FavStop favStop = stops.get(position);
                        // The navigation below needs the parent's fragment manager and an attached
                        // fragment, so the tap is ignored when either is missing.
                        TabbedFavouritesFragment parent = (TabbedFavouritesFragment)getParentFragment();

                        if (favStop == null || parent == null || !isAdded()) {
                            return;
                        }

                        // The full Stop is looked up by id; a stop no longer in the repository
                        // makes the tap do nothing.
                        Stop stop = CityBusApplication.getCityRepository().getStop(favStop.getStopId());
                        if (stop == null) {
                            return;
                        }

                        FragmentManager fragmentManager = parent.getParentFragmentManager();
                        // The tracking fragment is looked up by the tag "tracking_fragment" in the
                        // parent's own fragment manager.
                        TrackingFragment fragment = (TrackingFragment) fragmentManager.findFragmentByTag("tracking_fragment");
                        MainActivity activity = (MainActivity) getActivity();
                        // The map path is taken only when the tracking fragment exists and the
                        // activity reports page 1; otherwise the arrivals screen opens.
                        if (fragment != null && activity != null && activity.getCurrentPage() == 1) {
                            stop.setHighlighted(true);
                            // The highlighted stop is published on the tracking fragment's
                            // MapViewModel selectedStopLive; setValue runs on the main thread here
                            // because this is a click callback.
                            new ViewModelProvider(fragment).get(MapViewModel.class).selectedStopLive.setValue(stop);
                        } else {
                            openStopDetails(favStop, fragmentManager, parent);
                        }

                        // Runs after either branch, so the panel is dismissed whichever way the
                        // stop was shown.
                        parent.dismissPanel();
                    }
                }

                // A long press skips the map check and goes straight to the arrivals screen once
                // the same guards pass.
                @Override public void onItemLongClick(View view, int position) {
                    FavStop favStop = stops.get(position);
                    TabbedFavouritesFragment parent = (TabbedFavouritesFragment)getParentFragment();

                    if (favStop == null || parent == null || !isAdded()) {
                        return;
                    }

                    // The Stop is fetched only to confirm it still exists; openStopDetails uses
                    // the id from favStop.
                    Stop stop = CityBusApplication.getCityRepository().getStop(favStop.getStopId());
                    if (stop == null) {
                        return;
                    }

                    FragmentManager fragmentManager = parent.getParentFragmentManager();
                    openStopDetails(favStop, fragmentManager, parent);
                }
            });

            divider = new ListDividerDecoration(recyclerView.getContext(), 0, 0);
            recyclerView.addItemDecoration(divider);

            SwipeDragCallback callback = new SwipeDragCallback(adapter, false, true);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(recyclerView);
            adapter.setTouchHelper(helper);

            recyclerView.setAdapter(adapter);
        } else {
            showEmptyState(listView, emptyView);
        }

        return view;
    }

    private static void showStopsFragment(FragmentManager fragmentManager, StopArrivalsFragment fragment) {
        // Once state is saved, committing a transaction throws, so the navigation is dropped
        // instead.
        if (fragmentManager.isStateSaved()) {
            return;
        }
        // Replace and back-stack entry share the tag "stops_smart_fragment", so Back pops the
        // arrivals screen.
        fragmentManager
            .beginTransaction()
            .replace(ViewIds.fragment_container, fragment, "stops_smart_fragment")
            .addToBackStack("stops_smart_fragment")
            .commit();
    }

    private void openStopDetails(FavStop stop, FragmentManager fragmentManager, TabbedFavouritesFragment parent) {
        StopArrivalsFragment fragment = new StopArrivalsFragment();

        Bundle arguments = new Bundle();
        // The arrivals screen gets only the stop id, under the key "stop_id".
        arguments.putLong("stop_id", stop.getStopId());
        fragment.setArguments(arguments);

        parent.dismissPanel();

        // The transaction runs 100 ms after the panel is dismissed; showStopsFragment re-checks
        // isStateSaved because state can be saved during that delay.
        new Handler().postDelayed(() -> showStopsFragment(fragmentManager, fragment), 100);
    }

    public void showEmptyState(View listView, View emptyView) {
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

}
