package app.state;

import P1.c_2;
import P1.e_2;

import R1.b_2;
import R1.m_2;
import R1.n_2;

import S3.h_2;
import S3.i_2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;

import core.BaseFragment;
import core.ColorIds;
import core.DimenRes;
import core.DrawableIds;
import core.LayoutIds;
import core.MapIconRes;
import core.StringIds;
import core.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.CityDisplayConfig;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.RouteArrival;
import ua.in.citybus.model.RouteStore;
import ua.in.citybus.model.Stop;
import ua.in.citybus.views.MapScaleView;

import ads.AppPreferences;
import ads.Analytics;
import ads.BitmapUtils;
import ads.DialogManager;
import ads.UiUtils;

import ui.ViewUtils;

import events.BusesUpdateEvent;
import events.CameraMoveEvent;
import events.DbUpdateEvent;
import events.RoutesSelectedEvent;

public class TrackingFragment extends BaseFragment implements e_2 {

    /**
     * Subscriptions added in h and startTracking are disposed in onDestroyView.
     */
    private final W3.a_2 disposables = new W3.a_2();
    // markers of the stops in view, keyed by stop id
    private final l.a_2<Long, m_2> busMarkers = new l.a_2<>();
    // markers of the favourite stops, keyed by stop id
    private final l.a_2<Long, m_2> favMarkers = new l.a_2<>();
    /**
     * Registered as a field because an activity result launcher must be registered before the
     * fragment is created.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
        registerForActivityResult(new b.b_2(), this::onPermissionResult);
    private View trackButton;
    // views
    private View mapContainer;
    private MapScaleView scaleView;
    private View hintView;
    private View panelToggle;
    private RecyclerView stopsRecycler;
    // marker of the selected stop
    private m_2 myLocationMarker;
    private StopListPanel stopListPanel;
    // google map
    private c_2 googleMap;
    private MapPanelController routesPanel;
    private RouteInfoSheet stopPanel;
    private OnboardingBanner infoPanel;
    private ViewGroup panelContainer;
    // models
    private StateViewModel mapViewModel;
    private DetailedViewModel busViewModel;
    private MapViewModel trackingViewModel;
    private int activeColor;
    private int inactiveColor;

    private RouteStore busModel;

    // stops
    private b_2 stopIcon;
    private Bitmap stopBitmap;
    private b_2 favStopIcon;
    private b_2 selectedStopIcon;
    private Bitmap selectedStopBitmap;
    private boolean useStopIcons;
    private Snackbar snackbar;

    /**
     * One granted permission, fine or coarse, is enough. If both are denied, nothing happens.
     */
    private void onPermissionResult(Map<String, Boolean> grants) {
        if (grants.containsValue(Boolean.TRUE)) {
            startTracking();
        }
    }

    private void onMenuClick(View v) {
        ((MainActivity)getActivity()).setDrawerOpen(true);
    }

    private static void onFeedbackClick(View v) {
        DialogManager.getInstance().showIfIdle(60, ViewUtils.viewArgs(v));
    }
    private void requestCenter() {
        trackingViewModel.mapReady.m(Boolean.TRUE);
    }

    /**
     * The toggle's selected state mirrors the view's visibility.
     */
    private void setViewVisible(View view, Boolean visible) {
        View targetView = view;
        targetView.setVisibility(visible ? View.VISIBLE : View.GONE);
        panelToggle.setSelected(visible);
    }

    @Override
    public void h(c_2 googleMap) {
        // The map arrives asynchronously and may come after the view is gone. Observers below use
        // the view lifecycle owner, so they go away with the view.
        if (getView() == null) {
            return;
        }
        this.googleMap = googleMap;
        googleMap.h().d(false);
        googleMap.h().b(false);
        googleMap.j(AppPreferences.getMapType());

        // A request is made only when neither fine nor coarse location is granted.
        if (ContextCompat.checkSelfPermission(this.getContext(),
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this.getContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            });
        } else {
            startTracking();
        }

        // loadIcons needs googleMap assigned because it adds markers. It also runs before the
        // observers below, so myLocationMarker exists when the first selected stop is delivered.
        this.routesPanel.setMap(googleMap);
        this.busModel.attachMap(googleMap);
        this.loadIcons();

        this.trackingViewModel.selectedStopLive.observe(
            this.getViewLifecycleOwner(), this::showStop);
        this.trackingViewModel.followingUser.observe(getViewLifecycleOwner(), googleMap::o);
        this.trackingViewModel.userLocation.observe(getViewLifecycleOwner(), latLng -> moveCamera(googleMap, latLng));
        this.mapViewModel.sheetState.observe(getViewLifecycleOwner(), googleMap::l);
        this.mapViewModel.loading.observe(getViewLifecycleOwner(), googleMap::v);
        this.mapViewModel.sheetOpen.observe(getViewLifecycleOwner(), visible -> this.updateScaleVisibility(googleMap, visible));
        this.mapViewModel.styleChanged.observe(getViewLifecycleOwner(), changed -> this.applyMapStyle(googleMap, changed));
        this.mapViewModel.routeSelected.observe(getViewLifecycleOwner(), activated -> applyUiSettings(googleMap, activated));

        if (mapContainer != null && AppPreferences.isMapRotationEnabled()) {
            // moves the map's own control (view id 5) below the overlay buttons
            View v = mapContainer.findViewById(5);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
            Resources res = this.getContext().getResources();
            float toolbarHeight = res.getDimension(DimenRes.map_button_margin);
            double offXScroll = res.getDimension(
                    DimenRes.map_button_size) * 2 + toolbarHeight * 1.5;
            params.topMargin = (int) (offXScroll + UiUtils.getToolbarOffset());
            params.leftMargin = (int) toolbarHeight;
            v.setLayoutParams(params);
        }

        h_2<CameraPosition> cameraEvents = h_2.<CameraPosition>h(cameraEmitter ->
            this.scheduleCameraIdle(googleMap, cameraEmitter)).R(V3.a_2.a());

        if (AppPreferences.isMapPoiEnabled()) {
            cameraEvents = cameraEvents.p(position -> updateBounds(googleMap, position));
        }
        // Each position passes updateBounds (only with POI enabled) and then applyCameraZoom, in
        // that order, before the timed step.
        cameraEvents = cameraEvents.p(position -> applyCameraZoom(googleMap, position));
        disposables.c(cameraEvents
            .i(1L, TimeUnit.SECONDS)
            .F(V3.a_2.a())
            .O(position -> {
                onCameraSettled(googleMap, position);
            }, TrackingFragment::logError)
        );

        // go back to the position you were last
        googleMap.i(P1.b_2.a(AppPreferences.getSavedCameraPosition()));
        googleMap.s(this::onMarkerClick);
        googleMap.r(this::onMapClick);

        this.showTutorial();
    }

    /**
     * The scale follows every camera move only while the sheet is open. Passing null removes the
     * listener. INVISIBLE keeps its layout space.
     */
    private void updateScaleVisibility(c_2 googleMap, Boolean visible) {
        scaleView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        c_2.b_2 moveListener;
        if (visible) {
            scaleView.updateCamera(googleMap.f());
            moveListener = () -> updateScale(googleMap);
        } else {
            moveListener = null;
        }
        googleMap.q(moveListener);
    }

    private void applyMapStyle(c_2 googleMap, Boolean changed) {
        int style = AppPreferences.isNightMode()
                ? AppPreferences.isMapPoiEnabled() ? MapIconRes.map_style_night_poi : MapIconRes.map_style_night
                : AppPreferences.isMapPoiEnabled() ? MapIconRes.map_style_day_poi : MapIconRes.map_style_day;
        googleMap.k(R1.l_2.f(getContext(), style));
    }

    private static void applyUiSettings(c_2 googleMap, Boolean enabled) {
        googleMap.h().a(enabled);
        googleMap.h().c(enabled);
    }

    private void updateBounds(c_2 map, CameraPosition cp) {
        LatLngBounds bounds = map.g().a().n;
        bounds = RouteStore.padBounds(bounds);
        updateStopMarkers(cp.zoom, bounds);
    }

    private void applyCameraZoom(c_2 map, CameraPosition cp) {
        LatLngBounds bounds = map.g().a().n;
        busModel.setBounds(bounds, cp.zoom);
        busModel.setAutoFit(true);
    }

    /**
     * The flag is true when there is no user location or the target is more than 10 from it, as
     * measured by C3.g_2.b.
     */
    private void onCameraSettled(c_2 map, CameraPosition cp) {
        AppPreferences.saveCameraPosition(cp);
        LatLngBounds bounds = map.g().a().n;
        LatLng loc = trackingViewModel.userLocation.getValue();
        b5.c_2.c().n(new CameraMoveEvent(
            bounds,
            busModel.getMapState(),
            loc == null || C3.g_2.b(cp.target, loc) > 10));
    }

    private static void logError(Throwable error) {
    }

    // Callback called by mapview core when marker is clicked
    private boolean onMarkerClick(m_2 marker) {
        Object tag = marker.b();
        if (tag instanceof RouteArrival) {
            RouteArrival arrival = (RouteArrival) tag;
            this.trackingViewModel.arrivals.m(arrival);
            if (this.trackingViewModel.showFavorites.getValue()) {
                this.trackingViewModel.userLocation.m(arrival.getRouteId());
            }
        }
        else if (tag instanceof Stop) {
            Stop stop = (Stop) tag;
            Stop selectedStop = this.trackingViewModel.selectedStopLive.getValue();
            // Clicking the stop already selected changes nothing. The favourite flag is refreshed
            // before the stop is published.
            if (selectedStop == null || selectedStop.getId() != stop.getId()) {
                stop.setFavorite(this.favMarkers.containsKey(stop.getId()));
                this.trackingViewModel.selectedStopLive.m(stop);
            }
        }
        // Returning true consumes the click, so the map's default marker handling does not run.
        return true;
    }

    /**
     * With autoRefresh off, a click turns it on. With it on and showTraffic on, the arrival is
     * cleared. Otherwise the toggle always sets it to false, because it is true in that branch.
     */
    private void onMapClick(LatLng point) {
        if (!this.trackingViewModel.autoRefresh.getValue()) {
            this.trackingViewModel.autoRefresh.m(true);
        }
        else if (this.trackingViewModel.showTraffic.getValue()) {
            this.trackingViewModel.arrivals.m(null);
        }
        else {
            this.trackingViewModel.autoRefresh.m(
                !this.trackingViewModel.autoRefresh.getValue());
        }
    }

    /**
     * A null stop hides the selected marker. A trackable stop with stop icons enabled gets a
     * labelled bitmap built on each call.
     */
    private void showStop(Stop stop) {
        if (this.myLocationMarker != null) {
            boolean show = false;
            if (stop != null) {
                show = true;
                b_2 icon = selectedStopIcon;
                if (useStopIcons && stop.isTrackable()) {
                    icon = (R1.c_2.a(BitmapUtils.createStopBitmap(selectedStopBitmap, inactiveColor, stop.getName())));
                }
                myLocationMarker.h(icon);
                myLocationMarker.i(stop.getLatLng());
                myLocationMarker.j(stop);
            }
            myLocationMarker.k(show);
        }

        // When updateStopRoutes returns false, the list is rebuilt from the current route map.
        if (!busViewModel.updateStopRoutes(stop)) {
            this.updateStopsList(busViewModel.routeMap);
        }
    }

    /**
     * Zoom is kept and the arrival's bearing applied only when all four conditions hold. Otherwise
     * only the target changes.
     */
    private void moveCamera(c_2 googleMap, LatLng latLng) {
        if (latLng != null) {
            RouteArrival ra = this.trackingViewModel.arrivals.getValue();
            googleMap.d(trackingViewModel.showFavorites.getValue() && AppPreferences.isMapAutoRotateEnabled() && AppPreferences.isMapRotationEnabled() && ra != null
                    ? P1.b_2.a(CameraPosition.builder()
                            .target(latLng)
                            .zoom(googleMap.f().zoom)
                            .bearing(ra.getBearing()).build())
                    : P1.b_2.b(latLng));
        }
    }


    /**
     * A failure while reading the camera leaves the scale unchanged.
     */
    private void updateScale(c_2 map) {
        try {
            this.scaleView.updateCamera(map.f());
        } catch (Exception ignored) {
        }
    }

    /**
     * Minutes become milliseconds: 5 minutes gives 300000. Reaching it pauses tracking and resets
     * elapsedMs to 0, which restarts the count. A negative setting never triggers; 0 triggers on
     * every tick.
     */
    private void onAutoRefresh(Long elapsed) {
        long autoRefresh = Analytics.getAutoRefreshMinutes() * 60000L;
        if (elapsed >= autoRefresh && autoRefresh >= 0) {
            ((MainActivity) getActivity()).pauseLocationTracking();
            busViewModel.elapsedMs.m(0L);
        }
    }

    private void initMapFragment() {
        int resultCode = t1.k_2
            .n()
            .g(CityBusApplication.getInstance());
        // A non-zero result shows the dialog and creates no map.
        if (resultCode != 0) {
            t1.k_2.n().k(getActivity(),
                resultCode, 9001).show();
        } else {
            // The map fragment is looked up by tag first, so a recreated view reuses it instead of
            // stacking a second map. getMapAsync later calls h with the map.
            FragmentManager manager = getChildFragmentManager();
            SupportMapFragment mapFragment = (SupportMapFragment) manager
                .findFragmentByTag("tracking_map_fragment");
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                manager.beginTransaction().s(
                    ViewIds.map_container, mapFragment, "tracking_map_fragment").j();
            }
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * The one-second overlay timer starts only while not yet following. followingUser is set
     * afterwards, so repeated calls never start a second timer.
     */
    private void startTracking() {
        if (!trackingViewModel.followingUser.getValue() && AppPreferences.isMapAutoFocusEnabled()) {
            this.disposables.c(h_2.U(1000L, TimeUnit.MILLISECONDS)
                    .F(V3.a_2.a())
                    .N(this::onRefreshTick));
        }
        trackingViewModel.followingUser.m(true);
    }

    private void onRefreshTick(Long t) {
        UiUtils.refreshMapOverlay(getActivity(), googleMap);
    }

    /**
     * Only arrivals whose route id is among the selected stop's route ids are shown. With no stop
     * selected, the list is left as it is.
     */
    private void updateStopsList(l.a_2<Long, RouteArrival> routeMap) {
        Stop stop = trackingViewModel.selectedStopLive.getValue();
        if (stop != null) {
            ArrayList<RouteArrival> stopArrivals = new ArrayList<>();
            List<Long> stopRouteIds = stop.getRouteIds();
            for (int i = 0; i < routeMap.size(); i++) {
                RouteArrival arrival = routeMap.m(i);
                if (stopRouteIds.contains(arrival.getRoute().getId())) {
                    stopArrivals.add(arrival);
                }
            }
            stopListPanel.setArrivals(stopArrivals);
        }
    }

    private void showPendingDialogs() {
        DialogManager dialogManager = DialogManager.getInstance();
        if (AppPreferences.shouldShowMessage(3700)) {
            Bundle bundle = new Bundle();
            bundle.putInt("resource_icon", DrawableIds.notice_icon);
            bundle.putInt("resource_title", StringIds.notice_title);
            bundle.putString("neutral_button_name", getString(StringIds.notice_button));
            bundle.putString("neutral_button_url", getString(StringIds.notice_url));
            bundle.putString("message", getString(StringIds.notice_message));
            dialogManager.addDialog(40, bundle, 1);
        }
        dialogManager.showPending();
    }

    /**
     * While the tutorial is active, dialogs are blocked. Pending dialogs are shown only once the
     * tutorial is done.
     */
    private void showTutorial() {
        if (getActivity() == null) {
            return;
        }
        ShowcaseTutorial tutorial = ((MainActivity) getActivity()).getShowcase();
        trackingViewModel.tutorialActive = !ShowcaseTutorial.isDone();
        if (trackingViewModel.tutorialActive) {
            DialogManager.getInstance().setBlocked(true);
            if (tutorial.hasPendingMapSteps()) {
                tutorial.showMapSteps(this, trackButton, stopsRecycler, panelToggle, panelContainer);
            } else if (getView() != null) {
                tutorial.showHint(this, hintView);
            }
        } else {
            showPendingDialogs();
        }
    }

    /**
     * One drawable is recoloured and drawn twice, so order matters: set the active colour and draw
     * the stop bitmap, then set the inactive colour and draw the selected one. mutate() keeps the
     * recolouring from reaching other users of the same resource. Example: iconSize 20 at density
     * 2 gives 40 px stops and 48 px selected stops.
     */
    private void loadIcons() {
        int iconSize = AppPreferences.getStopIconSize();
        float density = getResources().getDisplayMetrics().density;
        activeColor = ContextCompat.getColor(getContext(), ColorIds.stop_marker);
        inactiveColor = ContextCompat.getColor(getContext(), ColorIds.stop_marker_selected);
        LayerDrawable markerDrawable = (LayerDrawable) d.a_2.b(getContext(), DrawableIds.stop_marker).mutate();
        GradientDrawable markerFill = (GradientDrawable) markerDrawable.findDrawableByLayerId(ViewIds.stop_marker_fill);
        markerFill.setColor(activeColor);
        int size = (int) (iconSize * density);
        stopIcon = R1.c_2.a(stopBitmap = UiUtils.drawableToBitmap(markerDrawable, size, size));
        markerFill.setColor(inactiveColor);
        int selectedSize = (int) (density * (iconSize + 4));
        selectedStopIcon = R1.c_2.a(selectedStopBitmap = UiUtils.drawableToBitmap(markerDrawable, selectedSize, selectedSize));
        Drawable favDrawable = d.a_2.b(getContext(), DrawableIds.fav_stop);
        DrawableCompat.setTint(favDrawable, inactiveColor);
        int favSize = iconSize + 7;
        favStopIcon = UiUtils.drawableToDescriptor(favDrawable, favSize, favSize);
        List<FavStop> favStops = CityBusApplication.getDatabase().getFavStops();
        ArrayList<Long> favStopIds = new ArrayList<>(favStops.size());
        for (FavStop favStop : favStops) {
            favStopIds.add(Long.valueOf(favStop.getStopId()));
        }
        for (Stop stop : CityBusApplication.getDatabase().getStopsByIds(favStopIds)) {
            // These 0.2F values and the 0.1F for plain stops must match the ones toggleFavorite
            // sets with l() when a marker moves between the two maps.
            m_2 marker = googleMap.b(new n_2().G(stop.getLatLng()).M(0.2F).g(0.5F, 0.5F).C(favStopIcon));
            marker.j(stop);
            favMarkers.put(stop.getId(), marker);
        }
        // The marker starts at 0,0 and is only placed and shown by showStop.
        myLocationMarker = googleMap.b(new n_2().G(new LatLng(0.0, 0.0)).m(true).M(0.9F).g(0.5F, 0.5F).K(false).C(selectedStopIcon));
    }

    // hides all stop markers, then shows the ones inside the bounds when zoomed in enough
    private void updateStopMarkers(float zoom, LatLngBounds bounds) {
        for (m_2 marker : busMarkers.values()) {
            if (marker.d()) {
                marker.k(false);
            }
        }
        if (zoom < 15.0F) {
            return;
        }
        for (Stop stop : CityBusApplication.getDatabase().getStopsInBounds(bounds)) {
            long id = stop.getId();
            if (busMarkers.containsKey(id)) {
                m_2 marker = busMarkers.get(id);
                if (marker != null) {
                    marker.k(true);
                }
                continue;
            }
            if (!favMarkers.containsKey(id)) {
                boolean trackable = useStopIcons && stop.isTrackable();
                b_2 icon = trackable ? R1.c_2.a(BitmapUtils.createStopBitmap(stopBitmap, activeColor, stop.getName())) : stopIcon;
                m_2 marker = googleMap.b(new n_2().G(stop.getLatLng()).m(trackable).M(0.1F).g(0.5F, 0.5F).C(icon));
                marker.j(stop);
                busMarkers.put(id, marker);
            }
        }
    }

    public RouteStore getBusModel() {
        return busModel;
    }

    public MapViewModel getTrackingViewModel() {
        return trackingViewModel;
    }

    // toggles the stop's favourite marker; returns true if the stop became a favourite
    boolean toggleFavorite(Stop stop) {
        if (this.googleMap == null) {
            return false;
        }

        long id = stop.getId();
        boolean favorite = !this.favMarkers.containsKey(id);
        // An existing plain marker is reused and moved into favMarkers; otherwise a new one is
        // created.
        if (favorite) {
            m_2 marker = this.busMarkers.remove(Long.valueOf(id));
            if (marker != null) {
                marker.g(false);
                marker.h(favStopIcon);
                marker.l(0.2f);
                marker.k(true);
            }
            else {
                marker = this.googleMap.b(new n_2()
                    .G(stop.getLatLng())
                    .M(0.2f)
                    .g(0.5f, 0.5f)
                    .C(favStopIcon));
                marker.j(stop);
            }
            this.favMarkers.put(id, marker);
        }
        else {
            m_2 marker = this.favMarkers.remove(Long.valueOf(id));
            if (marker != null) {
                b_2 icon = stopIcon;
                boolean trackable = useStopIcons && stop.isTrackable();
                if (trackable) {
                    icon = (R1.c_2.a(BitmapUtils.createStopBitmap(stopBitmap, activeColor, stop.getName())));
                }
                marker.g(trackable);
                marker.h(icon);
                marker.l(0.1f);
                busMarkers.put(id, marker);
                // A marker returned to busMarkers is re-checked against the current camera, so it
                // hides when off-screen or zoomed out.
                this.updateStopMarkers(this.googleMap.f().zoom,
                    RouteStore.padBounds(this.googleMap.g().a().n));
            }
        }
        return favorite;
    }

    @Override
    public int getTabId() {
        return 1;
    }

    /**
     * Only status 200 updates markers and the list; any other status clears the list. selectedTab
     * gets the status either way.
     */
    @b5.m_2(priority = 100)
    public void onBusesUpdate(BusesUpdateEvent event) {
        DetailedViewModel busViewModel;
        if (event.status == 200 && (busViewModel = this.busViewModel) != null) {
            l.a_2<Long, RouteArrival> routeMap = busViewModel.routeMap;
            c_2 googleMap = this.googleMap;
            if (googleMap != null) {
                busModel.updateMarkers(routeMap, googleMap, event.payload);
                if (AppPreferences.isShowVehiclesCount()) {
                    trackingViewModel.pendingRouteCounts.m(busModel.getPendingCounts());
                }

                RouteArrival ra = trackingViewModel.arrivals.getValue();
                if (trackingViewModel.showFavorites.getValue() && ra != null) {
                    trackingViewModel.userLocation.m(ra.getRouteId());
                }
            }

            this.updateStopsList(routeMap);
        } else {
            this.stopListPanel.clear();
        }
        trackingViewModel.selectedTab.m(event.status);
    }

    public void setRouteFilter(boolean filter) {
        this.trackingViewModel.setFilter(2, filter);
        this.trackingViewModel.filterCount.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final x2.k_2 exitTransition = new x2.k_2(false);
        final x2.k_2 enterTransition = new x2.k_2(true);
        setExitTransition(exitTransition);
        setEnterTransition(enterTransition);

        CityDisplayConfig.setDrawMode(AppPreferences.getDrawMode());
        CityDisplayConfig.setFramerate(AppPreferences.getAnimationFramerate());

        // Scoped to the activity and shared with it, while trackingViewModel below belongs to this
        // fragment alone.
        mapViewModel = new ViewModelProvider(getActivity())
            .get(StateViewModel.class);

        trackingViewModel = new ViewModelProvider(this)
            .get(MapViewModel.class);
        busModel = trackingViewModel.stopFilter;

        useStopIcons = AppPreferences.isShowStopsHeading();
    }

    @Override
    public boolean handleBack() {

        if (this.trackingViewModel.selectedStopLive.getValue() != null) {
            // close the selected stop first
            this.trackingViewModel.selectedStopLive.m(null);
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup observe, Bundle savedInstanceState) {
        Analytics.logScreen(getContext(), "tracking");
        View mapView = inflater.inflate(LayoutIds.fragment_tracking, observe, false);
        trackButton = mapView.findViewById(ViewIds.menu_button);
        trackButton.setOnClickListener(this::onMenuClick);
        mapView.findViewById(ViewIds.feedback_button).setOnClickListener(TrackingFragment::onFeedbackClick);

        stopsRecycler = mapView.findViewById(ViewIds.routes_list);
        panelToggle = mapView.findViewById(ViewIds.panel_toggle);
        // Posted so it runs after the first layout pass.
        panelToggle.post(this::requestCenter);
        hintView = mapView.findViewById(ViewIds.hint_view);

        mapContainer = mapView.findViewById(ViewIds.map_container);
        scaleView = mapView.findViewById(ViewIds.scale_view);
        routesPanel = new MapPanelController(this, trackingViewModel, mapView, stopsRecycler);
        stopPanel = new RouteInfoSheet(this, trackingViewModel, panelToggle, scaleView);
        infoPanel = new OnboardingBanner(this, trackingViewModel, hintView);


        panelContainer = mapView.findViewById(ViewIds.bottom_panel);
        stopListPanel = new StopListPanel(this, trackingViewModel,
            mapView, panelContainer, panelToggle);

        View followUser = mapView.findViewById(ViewIds.follow_button);
        trackingViewModel.showFavorites.observe(getViewLifecycleOwner(),
            v -> setViewVisible(followUser, v));

        this.initMapFragment();
        return mapView;
    }

    /**
     * retainAll changes the event's own list, leaving only ids among the selected routes.
     */
    @b5.m_2
    public void onDBUpdate(DbUpdateEvent event) {
        ArrayList<Long> routeIds = CityBusApplication
                .getInstance().getSelectedRoutes();
        event.routeIds.retainAll(routeIds);
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isChangingConfigurations()
                && !activity.isFinishing()) {
            // The duration is in milliseconds. The restart action appears only when a selected
            // route was updated.
            int size = event.routeIds.size();
            this.snackbar = Snackbar.make(getView(), getString(StringIds.db_updated),
                    size == 0 ? 3500 : 10000);
            if (size > 0) {
                snackbar.setAction(StringIds.restart, v -> openMainActivity(activity, v));
            }
            snackbar.V();
        }
    }

    /**
     * Transitions are suppressed both after finish and after the new start, so the restart shows
     * no animation.
     */
    private void openMainActivity(FragmentActivity activity, View v) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Subscriptions are disposed first, so no camera callback runs against the markers cleared
     * below. Both maps are emptied so the next view starts fresh.
     */
    @Override
    public void onDestroyView() {
        disposables.d();
        this.stopPanel.onDestroyView();
        this.infoPanel.unregisterEvents();
        this.busModel.detach();

        if (this.googleMap != null) {
            this.googleMap.e();
        }

        for (m_2 marker : this.busMarkers.values()) {
            marker.e();
        }
        this.busMarkers.clear();

        for (m_2 marker : this.favMarkers.values()) {
            marker.e();
        }
        this.favMarkers.clear();

        if (snackbar != null) {
            snackbar.v();
        }
        super.onDestroyView();
    }

    /**
     * Sticky, so the last selection is delivered again on each register in onStart.
     */
    @b5.m_2(priority = 1, sticky = true)
    public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
        ArrayList<Long> ids = event.getRouteIds();
        this.busModel.setRouteIds(ids);
        trackingViewModel.routeIds.m(ids);
        // Filter 7 turns on when no route is selected.
        trackingViewModel.setFilter(7, ids.isEmpty());
        // Filter 3 turns on above 30 selected routes.
        trackingViewModel.setFilter(3, ids.size() > 30);
        trackingViewModel.filterCount.refresh();
    }

    /**
     * The event bus is registered here and unregistered in onStop, so the handlers above only run
     * while started.
     */
    @Override
    public void onStart() {
        super.onStart();
        b5.c_2.c().p(this);
        busViewModel.setRefreshEnabled(false);
        if (!this.trackingViewModel.autoRefresh.getValue()) {
            this.trackingViewModel.autoRefresh.m(false);
        }
    }

    @Override
    public void onStop() {
        b5.c_2.c().r(this);
        busViewModel.pause();
        super.onStop();
    }

    private void scheduleCameraIdle(c_2 googleMap, i_2<CameraPosition> cameraEmitter) {
        googleMap.p(() -> this.onCameraIdle(googleMap, cameraEmitter));
    }

    /**
     * The bearing and route info are updated before the position is emitted into the pipeline.
     */
    private void onCameraIdle(c_2 map, i_2<CameraPosition> emitter) {
        CameraPosition mapPosition = map.f();
        this.busModel.setBearing(mapPosition.bearing);
        this.stopPanel.updateRouteInfo();

        if (this.mapViewModel.sheetOpen.getValue()) {
            if (this.scaleView != null) {
                this.scaleView.updateCamera(mapPosition);
            }
        }
        emitter.e(mapPosition);
    }

    /**
     * busViewModel is shared with the activity and must exist before onStart, which uses it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        busViewModel = new ViewModelProvider(getActivity())
                .get(DetailedViewModel.class);
        busViewModel.elapsedMs.observe(getViewLifecycleOwner(), this::onAutoRefresh);
    }

}
