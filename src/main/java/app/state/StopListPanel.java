/*
 * Keeps the arrivals list for the selected stop in step with the map's view model. The constructor
 * registers three observers on the fragment's view lifecycle. The selected stop shows or hides the
 * panel and empties the list, the selected vehicle highlights a row, and the sheet's open state
 * slides the panel up by the sheet's height. setArrivals turns tracked vehicles into Arrival rows
 * for the routes that have a stop time here. A row tap writes that row's vehicle back as the
 * selected vehicle.
 */
package app.state;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stops.StopArrivalsViewModel;
import res.ViewIds;

import java.util.ArrayList;
import java.util.Collections;

import ua.in.citybus.model.Arrival;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteArrival;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopTime;

import ads.RouteClickListener;

/**
 * The arrivals at the selected stop, computed from the tracked vehicles of its routes. The panel
 * shows while a stop is selected and rises above the vehicle sheet while that is open. A tap on a
 * row shows the vehicle on the sheet.
 */
class StopListPanel implements RouteClickListener {
    private final MapViewModel viewModel;
    private final ViewGroup panel;
    private final TextView titleView;
    private final RouteListAdapter adapter;
    /**
     * Per-route stop times for the current stop; refreshed at the start of each setArrivals call,
     * before any lookup.
     */
    private final StopArrivalsViewModel stopTimes = new StopArrivalsViewModel();

    StopListPanel(TrackingFragment fragment, MapViewModel viewModel, View fragmentLayout,
                  ViewGroup bottomPanel, View sheet) {
        this.viewModel = viewModel;
        this.panel = bottomPanel;
        titleView = bottomPanel.findViewById(ViewIds.stop_title);
        RecyclerView list = bottomPanel.findViewById(ViewIds.stop_arrivals);
        list.setLayoutManager(new LinearLayoutManager(fragmentLayout.getContext()));
        adapter = new RouteListAdapter(new ArrayList<>(), this, true, fragmentLayout.getContext());
        list.setAdapter(adapter);

        // getViewLifecycleOwner needs the fragment's view to exist, so the panel must be built
        // after that view is created; the observers stop when the view is destroyed.
        viewModel.selectedStopLive.observe(fragment.getViewLifecycleOwner(), this::onStopChanged);
        viewModel.selectedVehicle.observe(fragment.getViewLifecycleOwner(), adapter::setSelectedArrival);
        // The sheet's height is read when the state changes, not at construction, so a sheet laid
        // out later still gives the right offset; a closed sheet returns the panel to 0.
        viewModel.sheetExpanded.observe(fragment.getViewLifecycleOwner(), open ->
                panel.animate().translationY(open ? -sheet.getHeight() : 0));
    }

    private void onStopChanged(Stop stop) {
        panel.setVisibility(stop == null ? View.GONE : View.VISIBLE);
        if (stop != null) {
            titleView.setText(stop.getName());
        }
        // A new stop, or none, drops the previous stop's rows until the next setArrivals call.
        clear();
    }

    /**
     * Arrivals more than 30 s past are left out; the nearest comes first.
     */
    void setArrivals(ArrayList<RouteArrival> vehicles) {
        Stop stop = viewModel.selectedStopLive.getValue();
        ArrayList<Arrival> arrivals = new ArrayList<>();
        if (stop != null) {
            stopTimes.updateRoutes(stop);
            for (RouteArrival vehicle : vehicles) {
                Route route = vehicle.getRoute();
                StopTime stopTime = stopTimes.arrivalsByRoute.get(route.getId());
                // Vehicles whose route has no stop time at this stop, or whose point index is
                // negative, are skipped.
                if (stopTime != null && vehicle.getPointIndex() >= 0) {
                    Arrival arrival = new Arrival(vehicle, stopTime);
                    // Keeps an arrival whose getMinutes() is -30 or more: -20 stays, -45 is left
                    // out.
                    if (arrival.getMinutes() >= -30) {
                        arrivals.add(arrival);
                    }
                }
            }
            // Ascending order puts arrivals that are just past before upcoming ones; with no
            // selected stop the list stays empty.
            Collections.sort(arrivals, (a, b) -> Integer.compare(a.getMinutes(), b.getMinutes()));
        }
        show(arrivals);
    }

    void clear() {
        show(new ArrayList<>());
    }

    private void show(ArrayList<Arrival> arrivals) {
        adapter.setItems(arrivals);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes the list last passed to show, so it matches the row that was tapped.
        viewModel.selectedVehicle.setValue(adapter.getItem(position).getVehicle());
    }
}
