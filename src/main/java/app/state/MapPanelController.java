/*
 * Drives the side panel beside a Google map. The panel holds a route list whose taps select or
 * hide routes, and each selected route is drawn on the map as a polyline with stop markers. The
 * constructor wires the panel buttons and subscribes to view-model LiveData: the route list,
 * vehicle counts, panel visibility, follow state, the selected vehicle and signed route requests.
 * Each change is pushed into the list adapter or the map objects. Polylines and marker lists are
 * created once per route id and cached, so later changes only show, hide, recolor or re-layer
 * them. Nothing is drawn until setMap supplies the map, and setMap then replays the current
 * selections.
 */
package app.state;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import com.google.android.gms.location.LocationServices;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;

import res.DimenRes;
import res.DrawableIds;
import res.StringIds;
import res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import androidx.collection.LongSparseArray;

import dialogs.BaseFragment;

import app.stops.StopsFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.RouteArrival;
import ua.in.citybus.model.RouteStore;
import ua.in.citybus.model.StopTime;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

import ads.AppPreferences;
import ads.BitmapUtils;
import ads.DialogManager;
import ads.RouteCache;
import ads.RouteClickListener;
import ads.UiUtils;

public class MapPanelController implements
        View.OnClickListener, View.OnLongClickListener {
    /**
     * Supplies resources, the activity, the view lifecycle owner for every observer, and the bus
     * model that selection changes are reported to.
     */
    private final TrackingFragment fragment;
    private final MapViewModel viewModel;
    private final View rootView;
    /**
     * Stays null until setMap runs, so every drawing path and the button handlers check it first.
     */
    private GoogleMap googleMap;
    /**
     * Slides together with the map container in animatePanels; it is looked up in setMap, and
     * until then the null checks skip it.
     */
    private View mapOverlay;

    private final RouteSelectionAdapter routeAdapter;
    /**
     * One polyline per route id, added on the first showRouteOnMap call for that route and
     * afterwards only hidden, shown or recolored.
     */
    private final LongSparseArray<Polyline> polylinesByRoute = new LongSparseArray<>();
    /**
     * Stop markers per route id, built only while tracking is enabled.
     */
    private final LongSparseArray<List<Marker>> stopMarkers = new LongSparseArray<>();
    /**
     * Last color applied to each route's overlays, so showRouteOnMap recolors existing polylines
     * and markers only when the route's color differs.
     */
    private final LongSparseArray<Integer> routeColors = new LongSparseArray<>();
    /**
     * Replaced wholesale by updateRouteIds; the click listener reads this field at click time, so
     * positions are checked against the current list.
     */
    private ArrayList<Long> routeIds = new ArrayList<>();
    /**
     * Route of the highlighted vehicle, or 0 for none; its overlays sit at z-index 0.6 while all
     * others stay at 0.5.
     */
    private long selectedRouteId = 0;
    /**
     * When true, each stop marker gets its own icon built from the stop's heading instead of one
     * shared plain icon per route.
     */
    private final boolean useSimpleMarkers;
    private final int iconSizeDp;
    /**
     * Pixel size used by createRouteIcon; for example, 24 dp at density 2.0 gives 48 px, with the
     * fraction truncated by the int cast.
     */
    private final int iconSizePx;
    /**
     * Shared by every route: markerBackground's color is set immediately before each icon is
     * rendered, so the order of those two steps matters.
     */
    private final LayerDrawable markerDrawable;
    private final GradientDrawable markerBackground;

    @SuppressLint("ResourceType")
    MapPanelController(TrackingFragment fragment, MapViewModel viewModel, View root,
                       RecyclerView list) {
        rootView = root;
        View panel = root.findViewById(ViewIds.side_panel);
        ViewGroup mapContainer = root.findViewById(ViewIds.map_container);
        this.fragment = fragment;
        this.viewModel = viewModel;
        useSimpleMarkers = AppPreferences.isShowStopsHeading();
        iconSizeDp = AppPreferences.getStopSize();
        iconSizePx = (int) (
                iconSizeDp * fragment.getResources().getDisplayMetrics().density
        );
        // mutate() keeps the color changes made through markerBackground from affecting other
        // drawables loaded from the same resource.
        markerDrawable = (LayerDrawable) AppCompatResources.getDrawable(fragment.getContext(),
                DrawableIds.stop_marker).mutate();
        markerBackground = (GradientDrawable) markerDrawable.findDrawableByLayerId(
                ViewIds.marker_background);

        routeAdapter = new RouteSelectionAdapter(routeIds, new RouteClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Guards against a click on a position that no longer exists after the list was
                // replaced.
                if (position >= routeIds.size())
                    return;
                RouteCache routes = CityBusApplication.getInstance().getRouteRepository();
                Route route = routes.getRoute(routeIds.get(position));
                if (route == null)
                    return;
                RouteStore routeStore = MapPanelController.this.fragment.getBusModel();
                if (route.isSelected()) {
                    // Deselect single route
                    deselectRoute(route.getId());
                } else {
                    // Clear other selections unless multiple paths are enabled
                    if (!AppPreferences.isMultiplePathsEnabled()) {
                        // The tapped route is not selected yet, so this loop only toggles off and
                        // hides the other routes that are selected.
                        for (int i = 0; i < routeIds.size(); i++) {
                            Route r = routes.getRoute(routeIds.get(i));
                            if (r != null && r.isSelected()) {
                                r.toggleSelected();
                                routeAdapter.notifyItemChanged(i);
                                routeStore.update(r);
                                deselectRoute(r.getId());
                            }
                        }
                    }
                    // Select single route
                    showRouteOnMap(route, AppPreferences.isZoomToFit());
                }
                route.toggleSelected();
                routeAdapter.notifyItemChanged(position);
                routeStore.update(route);
                // Store observers are notified only when quick filters are on.
                if (AppPreferences.isQuickFiltersEnabled())
                    routeStore.notifyChanged();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (position >= routeIds.size())
                    return;
                // Opens the dialog with key 70 through DialogManager, but only if it is idle,
                // passing the route id and a request for a neutral button.
                Bundle args = BaseFragment.createArgs(view);
                args.putLong("route_id", routeIds.get(position));
                args.putBoolean("show_neutral_button", true);
                DialogManager.getInstance().showIfIdle(70, args);
            }
        });
        list.setAdapter(routeAdapter);
        // The button's selected state mirrors the quick filter preference; a click toggles the
        // filter and a long press clears every selection.
        View filterFastButton = panel.findViewById(ViewIds.quick_filter_button);
        filterFastButton.setSelected(AppPreferences.isQuickFiltersEnabled());
        filterFastButton.setOnClickListener(v ->
                onFilterClick(filterFastButton, v));
        filterFastButton.setOnLongClickListener(this::clearAllSelections);
        View stopsButton = panel.findViewById(ViewIds.stops_button);
        stopsButton.setOnClickListener(MapPanelController::postStopsEvent);
        stopsButton.setOnLongClickListener(MapPanelController::postStopsLongEvent);
        // Top and bottom padding equal the left padding plus an extra dimension; for example, 8 px
        // plus 16 px gives 24 px. The check skips setPadding when the bottom already matches.
        final int basePadding = (int) (list.getPaddingLeft()
                + fragment.getResources().getDimension(DimenRes.list_padding_extra));
        if (list.getPaddingBottom() != basePadding) {
            list.setPadding(
                    list.getPaddingLeft(), basePadding,
                    list.getPaddingRight(), basePadding);
        }
        // The filter group takes the list's left padding on its left, top and right sides and none
        // at the bottom. The stops group below mirrors it with no top padding, so the two groups
        // frame the list.
        LinearLayout filters = (LinearLayout) filterFastButton.getParent();
        if (filters.getPaddingBottom() != list.getPaddingLeft()) {
            filters.setPadding(
                    list.getPaddingLeft(), list.getPaddingLeft(),
                    list.getPaddingLeft(), 0);
        }
        LinearLayout stops = (LinearLayout) stopsButton.getParent();
        if (stops.getPaddingBottom() != list.getPaddingLeft()) {
            stops.setPadding(
                    list.getPaddingLeft(), 0,
                    list.getPaddingLeft(), list.getPaddingLeft());
        }
        // Each observer is bound to the view lifecycle, so callbacks stop when the fragment's view
        // is destroyed.
        viewModel.routeIds.observe(fragment.getViewLifecycleOwner(),
                routeIds -> updateRouteIds(routeIds));
        // Vehicle counts are observed only if the preference was on when this controller was
        // built.
        if (AppPreferences.isShowVehiclesCount()) {
            viewModel.pendingRouteCounts.observe(fragment.getViewLifecycleOwner(),
                    counts -> updateRouteStatus(counts));
        }
        Resources resources = fragment.getResources();
        // Distance the panel slides when the controls are hidden; for example, a 16 px margin plus
        // a 240 px width gives 256 px. The map container moves the same distance the opposite way.
        float slideAmount = resources.getDimension(DimenRes.panel_margin)
                + resources.getDimension(DimenRes.panel_width);
        viewModel.controlsVisible.observe(fragment.getViewLifecycleOwner(),
                refresh -> animatePanels(slideAmount, panel, mapContainer, refresh));
        // When the controls start hidden, the views are placed at once, without animating from
        // zero.
        if (!viewModel.controlsVisible.getValue()) {
            // Pull panel to its initial position
            panel.setTranslationX(slideAmount);
            mapContainer.setTranslationX(-slideAmount);
            if (mapOverlay != null)
                mapOverlay.setTranslationX(-slideAmount);
        }
        View followUserButton = panel.findViewById(ViewIds.follow_indicator);
        viewModel.followingUser.observe(fragment.getViewLifecycleOwner(),
                following -> applyVisibility(followUserButton, following));
        ImageView myLocationButton = panel.findViewById(ViewIds.my_location_button);
        myLocationButton.setOnClickListener(this);
        myLocationButton.setOnLongClickListener(this);
        LinearLayout zoom = panel.findViewById(ViewIds.zoom_controls);
        View zoomInButton = zoom.findViewById(ViewIds.zoom_in_button);
        View zoomOutButton = zoom.findViewById(ViewIds.zoom_out_button);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        viewModel.selectedVehicle.observe(fragment.getViewLifecycleOwner(),
                vehicle -> onSelectedRouteChanged(vehicle));
        viewModel.routeRequest.observe(fragment.getViewLifecycleOwner(),
                routeId -> onRouteToggled(routeId));
    }

    private void animatePanels(float positionX, View panel, ViewGroup mapContainer,
        Boolean refresh) {
        // A zero duration while the view model is updating snaps the views into place instead of
        // animating.
        int duration = viewModel.updating ? 0 : 300;
        // A true value means the controls are shown, so every view returns to translation 0.
        if (refresh)
            positionX = 0;
        panel.animate().setDuration(duration).translationX(positionX);
        mapContainer.animate().setDuration(duration).translationX(-positionX);
        if (mapOverlay != null)
            mapOverlay.animate().setDuration(duration).translationX(-positionX);
        Activity activity = fragment.getActivity();
        // The status bar is set light while the panel is hidden; this is skipped while the
        // activity is finishing or being recreated.
        if (activity != null && !activity.isChangingConfigurations() &&
                !activity.isFinishing())
            UiUtils.setLightStatusBar(activity.getWindow(), !refresh);
    }

    private static void applyVisibility(View v, Boolean visible) {
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onSelectedRouteChanged(RouteArrival vehicle) {
        // No vehicle means no route is highlighted; 0 stands for none.
        long newRouteId = vehicle == null ? 0 : vehicle.getRoute().getId();
        Long routeRequest = viewModel.routeRequest.getValue();
        // routeRequest holds a signed route id. A positive value asks for
        // that route to be shown, a negative value asks for it to be hidden, and 0 means no
        // request. When another vehicle's route is selected, a positive request is dropped to 0 if
        // the route is in the list, or turned negative so onRouteToggled hides it.
        if (routeRequest > 0 && newRouteId != routeRequest) {
            // For example, with request 7 and a vehicle on route 9, the request becomes 0 if 7 is
            // listed and -7 otherwise.
            viewModel.routeRequest.setValue(
                    routeIds.contains(routeRequest) ? 0 : -routeRequest
            );
        }
        // Drops the previously highlighted route back to 0.5, the z-index every marker is created
        // with.
        if (selectedRouteId > 0 && newRouteId != selectedRouteId) {
            Polyline polyline = polylinesByRoute.get(selectedRouteId);
            if (polyline != null)
                polyline.setZIndex(.5f);
            List<Marker> markers = stopMarkers.get(selectedRouteId);
            if (markers != null)
                for (Marker marker : markers)
                    marker.setZIndex(.5f);
        }
        // Raises the new route above the others; for example, switching from route 12 to route 34
        // lowers 12 and raises 34 before selectedRouteId becomes 34.
        if (newRouteId > 0 && newRouteId != selectedRouteId) {
            Polyline polyline = polylinesByRoute.get(newRouteId);
            if (polyline != null)
                polyline.setZIndex(.6f);
            List<Marker> markers = stopMarkers.get(newRouteId);
            if (markers != null)
                for (Marker marker : markers)
                    marker.setZIndex(.6f);
        }
        selectedRouteId = newRouteId;
        // A vehicle whose route is not in the panel list is handed to the route store to focus on
        // the map.
        if (vehicle != null && googleMap != null &&
                !viewModel.routeIds.getValue().contains(vehicle.getRoute().getId()))
            viewModel.routeStore.focusArrival(vehicle, googleMap);
    }

    /**
     * Applies a signed request: a positive id shows the route, or hides it if it is already
     * selected, and a negative id always hides it.
     */
    private void onRouteToggled(Long newId) {
        // Also returns early when the reset to 0 below triggers this observer again.
        if (newId == 0)
            return; // Nothing is selected
        long routeId = Math.abs(newId);
        RouteCache routes = CityBusApplication.getInstance().getRouteRepository();
        Route route = routes.getRoute(routeId);
        if (route == null)
            return;
        int routePos = routeIds.indexOf(routeId);
        // For example, a request of 15 for an unselected route selects and shows it, while -15
        // hides it and resets the request to 0.
        boolean deselect = newId < 0 || route.isSelected();
        route.setSelected(!deselect);
        if (deselect) {
            deselectRoute(routeId);
            viewModel.routeRequest.setValue(0L);
        } else
            showRouteOnMap(route, AppPreferences.isZoomToFit());
        // A route missing from the panel list has index -1, so there is no row to refresh.
        if (routePos != -1)
            routeAdapter.notifyItemChanged(routePos);

        if (AppPreferences.isQuickFiltersEnabled())
            fragment.getBusModel().notifyChanged();
    }

    /**
     * Runs when the last-location task completes; only a successful task with a non-null location
     * opens the stops screen.
     */
    private void openNearbyStops(FragmentActivity activity, Task<Location> task) {
        if (fragment == null)
            return;
        if (task.isSuccessful() && task.getResult() != null) {
            Location lastLocation = task.getResult();
            Bundle args = new Bundle();
            args.putParcelable("position", new LatLng(
                    lastLocation.getLatitude(), lastLocation.getLongitude()));
            Fragment sf = new StopsFragment();
            sf.setArguments(args);
            // Replaces the main container with the stops screen and adds it to the back stack, so
            // Back returns to the map.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.fragment_container, sf, "stops_fragment")
                    .addToBackStack("stops_fragment")
                    .commit();
        } else {
            UiUtils.showToast(activity, fragment.getString(StringIds.location_unavailable),
                    Toast.LENGTH_SHORT);
            UiUtils.hideKeyboard(fragment.getActivity());
        }
    }

    /**
     * Shows a route's polyline, and its stop markers while tracking is on, creating and caching
     * them on first use and reusing them afterwards.
     */
    private void showRouteOnMap(Route route, boolean zoomToFit) {
        if (googleMap == null)
            return;
        long id = route.getId();
        Integer trackedColor = routeColors.get(id);
        // Starts as true so a route seen for the first time counts as changed, which forces icons
        // to be rendered.
        boolean routeColorChanged = true;
        if (trackedColor != null && trackedColor.intValue() == route.getColor()) {
            // Nothing to change
            routeColorChanged = false;
        }
        routeColors.put(id, route.getColor());
        Polyline polyline = polylinesByRoute.get(id);
        if (polyline != null){
            // Show polyline if hidden
            if (routeColorChanged)
                polyline.setColor(route.getColor());
            polyline.setVisible(true);
        } else {
            // Add new polyline if not added yet
            polyline = googleMap.addPolyline(route.getPolylineOptions());
            polylinesByRoute.put(id, polyline);
        }
        if (zoomToFit) {
            // Fits the camera to the polyline's own points, so it works for reused and new
            // polylines alike.
            CameraUpdate cameraUpdate = computeBoundsUpdate(polyline.getPoints());
            googleMap.animateCamera(cameraUpdate);
        }
        // With tracking off only the polyline is drawn, and no markers are created or shown.
        if (!viewModel.trackingEnabled)
            return; // No need in markers when tracking is off
        List<Marker> markers = stopMarkers.get(id);
        BitmapDescriptor icon = null;
        // Cached markers are reused unless the color changed while per-stop heading icons are
        // used; those icons bake in the color, so the markers are rebuilt.
        if (markers != null && (!routeColorChanged || !useSimpleMarkers)) {
            // Only a color change needs one new plain icon, which is then shared by all of the
            // route's markers.
            if (routeColorChanged) {
                markerBackground.setColor(route.getColor());
                icon = UiUtils.toMarkerIcon(markerDrawable, iconSizeDp, iconSizeDp);
            }
            for (Marker marker : markers) {
                marker.setVisible(true);
                if (routeColorChanged)
                    marker.setIcon(icon);
            }
        } else {
            // Collects the stop ids the route returns for the values 1 and 2 into a single list,
            // which the city repository then turns into sorted stops.
            ArrayList<Long> stopIds = new ArrayList<>();
            stopIds.addAll(route.getStopIds((byte) 1));
            stopIds.addAll(route.getStopIds((byte) 2));
            List<Stop> newStops = CityBusApplication.getCityRepository()
                    .getSortedStops(stopIds);
            // The background color must be set before any icon below is rendered from the shared
            // drawable.
            markerBackground.setColor(route.getColor());
            if (!useSimpleMarkers)
                icon = UiUtils.toMarkerIcon(markerDrawable, iconSizeDp, iconSizeDp);
            List<Marker> routeMarkers = new ArrayList<>(newStops.size());
            for (Stop stop : newStops) {
                if (useSimpleMarkers) {
                    float bearing = stop.getHeading();
                    // A heading outside [0, 360) is replaced by the order value of the stop's
                    // forward times, or of its backward times if there is no forward entry.
                    if (bearing < 0 || bearing >= 360) {
                        StopTime val = route.getStopCollection()
                                .getForwardTimes().get(stop.getId());
                        if (val == null)
                            val = route.getStopCollection()
                                    .getBackwardTimes().get(stop.getId());
                        if (val != null)
                            bearing = val.getOrder();
                    }
                    // For example, a heading of -1 with an order of 90 gives a heading icon at 90,
                    // and a value still out of range falls back to the plain icon.
                    if (bearing < 0 || bearing >= 360)
                        icon = UiUtils.toMarkerIcon(markerDrawable, iconSizeDp, iconSizeDp);
                    else
                        icon = createRouteIcon(route.getColor(), (int) bearing);
                }
                // Markers start at z-index 0.5, centered on the stop, and flat so they turn with
                // the map.
                Marker newMarker = googleMap.addMarker(
                        new MarkerOptions()
                                .position(stop.getLatLng())
                                .zIndex(.5f)
                                .anchor(.5f, .5f)
                                .icon(icon)
                                .flat(true)
                );
                // Keeps the Stop object on its marker.
                newMarker.setTag(stop);
                routeMarkers.add(newMarker);
            }
            stopMarkers.put(id, routeMarkers);
        }
    }

    /**
     * Builds bounds from every point; LatLngBounds.Builder.build throws IllegalStateException when
     * no point was included.
     */
    private CameraUpdate computeBoundsUpdate(List<LatLng> points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < points.size(); i++)
            builder.include(points.get(i));
        LatLngBounds bounds = builder.build();
        DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        // Uses the full display size, with padding of one tenth of its width; a 1080 px wide
        // screen gives 108 px.
        return CameraUpdateFactory.newLatLngBounds(bounds, width,
                metrics.heightPixels, width / 10);
    }

    /**
     * Draws the shared marker drawable at the pixel icon size into a new bitmap, then adds a
     * heading in the route color at the given angle.
     */
    private BitmapDescriptor createRouteIcon(int routeColor, int stopAngle) {
        Bitmap iconBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx,
                Bitmap.Config.ARGB_8888);
        markerDrawable.setBounds(0, 0, iconSizePx, iconSizePx);
        markerDrawable.draw(new Canvas(iconBitmap));
        iconBitmap = BitmapUtils.drawHeading(iconBitmap, routeColor, stopAngle);
        return BitmapDescriptorFactory.fromBitmap(iconBitmap);
    }

    /**
     * Hides every cached overlay but keeps it for reuse; route selection flags are not touched.
     */
    private void clearMarkerStates() {
        for (int i = 0; i < polylinesByRoute.size(); i++)
            polylinesByRoute.valueAt(i).setVisible(false);
        for (int i = 0; i < stopMarkers.size(); i++)
            for (Marker marker: stopMarkers.valueAt(i)) {
                marker.setVisible(false);
            }
    }

    /**
     * Only hides a route's overlays; its selection flag is left to the caller.
     */
    private void deselectRoute(long routeId) {
        Polyline polyline = polylinesByRoute.get(routeId);
        if (polyline != null)
            polyline.setVisible(false);
        List<Marker> markers = stopMarkers.get(routeId);
        if (markers != null)
            for (Marker marker : markers)
                marker.setVisible(false);
    }

    private void onFilterClick(View selfView, View v) {
        // toggleQuickFilters returns the new state, which becomes the button's selected state.
        selfView.setSelected(AppPreferences.toggleQuickFilters());
        fragment.getBusModel().notifyChanged();
    }

    /**
     * Unchecks the listed routes, refreshes their rows and hides every cached overlay, including
     * those of routes no longer listed.
     */
    private boolean clearAllSelections(View v) {
        // Uncheck and hide all active markers
        RouteCache routes = CityBusApplication.getInstance().getRouteRepository();
        for (int i = 0; i < routeIds.size(); i++) {
            Route r = routes.getRoute(routeIds.get(i));
            if (r != null && r.isSelected()) {
                r.setSelected(false);
                routeAdapter.notifyItemChanged(i);
            }
        }
        clearMarkerStates();
        fragment.getBusModel().notifyChanged();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    private static void postStopsEvent(View v) {
        // Shows the dialog with key 80 through DialogManager, but only if it is idle.
        DialogManager.getInstance().showIfIdle(80,
                BaseFragment.createArgs(v));
    }

    private static boolean postStopsLongEvent(View v) {
        // Same as a click on this button, but with dialog key 20; returning true consumes the long
        // press.
        DialogManager.getInstance().showIfIdle(20,
                BaseFragment.createArgs(v));
        return true;
    }

    /**
     * Replaces the list, hides all overlays, then redraws each selected route without zooming.
     * With multiple paths and auto-show both on, every listed route is selected first.
     */
    private void updateRouteIds(ArrayList<Long> ids) {
        routeIds = ids;
        routeAdapter.setRouteIds(ids);
        routeAdapter.notifyDataSetChanged();
        clearMarkerStates();
        RouteCache routes = CityBusApplication.getInstance().getRouteRepository();
        for (Long id : routeIds) {
            Route r = routes.getRoute(id);
            if (r == null)
                continue;
            if (AppPreferences.isMultiplePathsEnabled() && AppPreferences.isPathsAutoShow())
                r.setSelected(true);
            if (r.isSelected())
                showRouteOnMap(r, false);
        }
    }

    /**
     * Refreshes only the rows whose count changed; a route absent from the counts gets 0.
     */
    private void updateRouteStatus(LongSparseArray<Integer> pendingCounts) {
        Activity activity = fragment.getActivity();
        // Skips the update once the activity is gone or finishing.
        if (activity == null || activity.isFinishing())
            return;
        ArrayList<Long> newRouteIds = viewModel.routeIds.getValue();
        RouteCache routes = CityBusApplication.getInstance().getRouteRepository();
        for (int i = 0; i < newRouteIds.size(); i++) {
            Long routeId = newRouteIds.get(i);
            Route route = routes.getRoute(routeId);
            Integer count = pendingCounts.get(routeId, 0);
            if (route != null && route.getCount() != count) {
                route.setCount(count);
                routeAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * showRouteOnMap does nothing until the map is set. Routes selected before then, and a pending
     * positive request in routeRequest, are replayed here without zooming.
     */
    @SuppressLint("ResourceType")
    void setMap(GoogleMap mapController) {
        googleMap = mapController;
        if (rootView != null)
            mapOverlay = rootView.findViewById(5);
        RouteCache routes = CityBusApplication.getInstance().getRouteRepository();
        for (int i = 0; i < routeIds.size(); i++) {
            Route r = routes.getRoute(routeIds.get(i));
            if (r != null && r.isSelected())
                showRouteOnMap(r, false);
        }
        Long routeRequest = viewModel.routeRequest.getValue();
        if (routeRequest > 0)
            showRouteOnMap(routes.getRoute(routeRequest), false);
    }

    @Override
    public void onClick(View v) {
        // All three buttons do nothing until the map exists.
        if (googleMap == null)
            return;
        int id = v.getId();
        if (id == ViewIds.my_location_button) {
            FragmentActivity parent = fragment.getActivity();
            if (parent == null)
                return;
            // Centers on the user only when fine or coarse location permission is granted;
            // otherwise the tap does nothing.
            if (ContextCompat.checkSelfPermission(parent, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(parent, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED)
                UiUtils.centerOnLocation(parent, googleMap);
        } else if (id == ViewIds.zoom_in_button) {
            googleMap.animateCamera(CameraUpdateFactory.zoomIn());
        } else if (id == ViewIds.zoom_out_button) {
            googleMap.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == ViewIds.my_location_button) {
            FragmentActivity parent = fragment.getActivity();
            if (parent == null)
                return false;
            // Without either permission the long press opens nothing. The listener is tied to the
            // activity, so the result is delivered through that activity's lifecycle.
            if (ContextCompat.checkSelfPermission(parent, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(parent, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED)
                LocationServices.getFusedLocationProviderClient(parent).getLastLocation().addOnCompleteListener(parent,
                        task -> openNearbyStops(parent, task));
        }
        // Consumed for this button, so no plain click follows the long press.
        return v.getId() == ViewIds.my_location_button;
    }
}
