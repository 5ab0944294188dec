/*
 * Hosts the map screen, which shows cached stop markers, favourite-stop markers, one selected-stop
 * marker and the vehicle markers that the route store draws, and keeps them in step with view
 * models, preferences and bus events. onCreateView builds the overlay panels and asks for the map.
 * onMapReady then attaches LiveData observers, requests location permission and builds a camera
 * stream: each idle position updates stop markers and route-store bounds at once, and after one
 * quiet second it is saved and posted as a sticky CameraMoveEvent. EventBus handlers, registered
 * between onStart and onStop, refresh vehicles and stop arrivals and apply route selections.
 * onDestroyView disposes subscriptions and empties the map and both marker caches, so the next
 * view rebuilds them.
 */
package app.state;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.transition.MaterialElevationScale;
import com.google.maps.android.SphericalUtil;
import com.google.android.material.snackbar.Snackbar;

import common.BaseFragment;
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

import com.google.android.gms.maps.CameraUpdateFactory;

import events.StatusEvent;
import events.CameraMoveEvent;
import events.RoutesUpdatedEvent;
import events.RoutesSelectedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TrackingFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Subscriptions added in onMapReady and startTracking are disposed in onDestroyView.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    // markers of the stops in view, keyed by stop id
    private final ArrayMap<Long, Marker> stopMarkers = new ArrayMap<>();
    // markers of the favourite stops, keyed by stop id
    private final ArrayMap<Long, Marker> favMarkers = new ArrayMap<>();
    /**
     * Created in a field initializer so the launcher is registered while the fragment is
     * constructed, before it is created, as the Activity Result API requires; the result goes to
     * onPermissionResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
    private View menuButton;
    // views
    private View mapContainer;
    private MapScaleView scaleView;
    private View hintView;
    private View panelToggle;
    private RecyclerView routesList;
    // marker of the selected stop
    private Marker myLocationMarker;
    private StopListPanel stopListPanel;
    // google map
    private GoogleMap googleMap;
    private MapPanelController routesPanel;
    private RouteInfoSheet stopPanel;
    private OnboardingBanner infoPanel;
    private ViewGroup panelContainer;
    // models
    private StateViewModel mapViewModel;
    private DetailedViewModel busViewModel;
    private MapViewModel trackingViewModel;
    /**
     * Despite the names, activeColor fills plain stop markers and inactiveColor fills the selected
     * and favourite stop icons; both are set in loadIcons.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * Taken from the fragment-scoped MapViewModel in onCreate, so the same route store survives
     * view recreation while the map it draws on is attached and detached per view.
     */
    private RouteStore busModel;

    // stops
    private BitmapDescriptor stopIcon;
    private Bitmap stopBitmap;
    private BitmapDescriptor favStopIcon;
    private BitmapDescriptor selectedStopIcon;
    private Bitmap selectedStopBitmap;
    /**
     * Read once in onCreate; when true, stops that have a heading get a flat marker with a heading
     * drawn into its bitmap instead of the shared icon.
     */
    private boolean useStopIcons;
    private Snackbar snackbar;

    /**
     * Tracking starts if at least one of the two requested permissions was granted, so coarse
     * location alone is enough; with none granted nothing happens and no retry is made.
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
        DialogManager.getInstance().showIfIdle(60, dialogs.BaseFragment.createArgs(v));
    }
    /**
     * Setting mapReady to TRUE is posted from onCreateView through panelToggle.post, so it runs
     * after the view has been attached and laid out.
     */
    private void requestCenter() {
        trackingViewModel.mapReady.setValue(Boolean.TRUE);
    }

    /**
     * Besides showing or hiding the given view, it marks panelToggle as selected to match, so the
     * toggle's selected state follows the follow-vehicle flag.
     */
    private void setViewVisible(View view, Boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        panelToggle.setSelected(visible);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map can arrive asynchronously after the view has been destroyed; returning here
        // keeps googleMap null and avoids attaching observers to a view lifecycle that no longer
        // exists.
        if (getView() == null) {
            return;
        }
        this.googleMap = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setMapColorScheme(AppPreferences.getThemeSelection());

        // The request is made only when neither fine nor coarse location is granted; holding
        // either one goes straight to startTracking.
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

        this.routesPanel.setMap(googleMap);
        this.busModel.attachMap(googleMap);
        // Runs before the observers below are attached, so when showStop receives the current
        // selected stop, myLocationMarker and the stop icons already exist.
        this.loadIcons();

        this.trackingViewModel.selectedStopLive.observe(
            this.getViewLifecycleOwner(), this::showStop);
        // The map's my-location layer follows followingUser, which startTracking sets to true;
        // userLocation changes pan or rotate the camera through moveCamera.
        this.trackingViewModel.followingUser.observe(getViewLifecycleOwner(), googleMap::setMyLocationEnabled);
        this.trackingViewModel.userLocation.observe(getViewLifecycleOwner(), latLng -> moveCamera(googleMap, latLng));
        this.mapViewModel.mapType.observe(getViewLifecycleOwner(), googleMap::setMapType);
        this.mapViewModel.trafficEnabled.observe(getViewLifecycleOwner(), googleMap::setTrafficEnabled);
        this.mapViewModel.scaleVisible.observe(getViewLifecycleOwner(), visible -> this.updateScaleVisibility(googleMap, visible));
        this.mapViewModel.poiEnabled.observe(getViewLifecycleOwner(), poiEnabled -> this.applyMapStyle(googleMap, poiEnabled));
        this.mapViewModel.rotationEnabled.observe(getViewLifecycleOwner(), enabled -> applyUiSettings(googleMap, enabled));

        // Worked example for the offset below: with a button size of 48 px and a margin of 8 px,
        // the top margin is 48 * 2 + 8 * 1.5 = 108 px plus the toolbar offset, and the left margin
        // is 8 px.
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

        // Observable.create runs scheduleCameraIdle only when the stream is subscribed, which
        // installs the camera-idle listener that feeds positions into the emitter; the stream
        // never completes, and it ends only when the disposable is cleared.
        Observable<CameraPosition> cameraEvents = Observable.<CameraPosition>create(cameraEmitter ->
            this.scheduleCameraIdle(googleMap, cameraEmitter)).subscribeOn(AndroidSchedulers.mainThread());

        // The preference is read once per map: changing it takes effect only on the next
        // onMapReady, because the doOnNext step is attached or skipped here.
        if (AppPreferences.isShowAllStops()) {
            cameraEvents = cameraEvents.doOnNext(position -> updateBounds(googleMap, position));
        }
        // Each position passes updateBounds (only with all stops shown) and then applyCameraZoom, in
        // that order, before the timed step.
        cameraEvents = cameraEvents.doOnNext(position -> applyCameraZoom(googleMap, position));
        // debounce passes on a position only after one second with no newer idle event, so a burst
        // of pans saves and posts only the last resting position; observeOn brings that work back
        // to the main thread.
        disposables.add(cameraEvents
            .debounce(1L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(position -> {
                onCameraSettled(googleMap, position);
            }, TrackingFragment::logError)
        );

        // go back to the position you were last
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(AppPreferences.getSavedCameraPosition()));
        // Both listeners are set after the saved camera position has been applied, so clicks
        // always refer to the restored view.
        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        googleMap.setOnMapClickListener(this::onMapClick);

        // The tutorial decides whether queued dialogs are shown now or stay suspended.
        this.showTutorial();
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the scale view keeps its space in the layout.
     */
    private void updateScaleVisibility(GoogleMap googleMap, Boolean visible) {
        scaleView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        GoogleMap.OnCameraMoveListener moveListener;
        // When shown, the scale is synced to the current camera at once, so it is correct before
        // the first move event arrives.
        if (visible) {
            scaleView.updateCamera(googleMap.getCameraPosition());
            moveListener = () -> updateScale(googleMap);
        } else {
            moveListener = null;
        }
        // Passing null removes the move listener, so a hidden scale stops receiving updates on
        // every camera frame.
        googleMap.setOnCameraMoveListener(moveListener);
    }

    /**
     * One of four raw styles is chosen from the night bit of the current uiMode and the stored POI
     * preference.
     */
    private void applyMapStyle(GoogleMap googleMap, Boolean poiEnabled) {
        int style = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                ? AppPreferences.isMapPoiEnabled() ? MapIconRes.map_style_night_poi : MapIconRes.map_style_night
                : AppPreferences.isMapPoiEnabled() ? MapIconRes.map_style_day_poi : MapIconRes.map_style_day;
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), style));
    }

    /**
     * Rotation gestures and the compass are switched together, so the compass is shown only when
     * the map can be rotated.
     */
    private static void applyUiSettings(GoogleMap googleMap, Boolean enabled) {
        googleMap.getUiSettings().setCompassEnabled(enabled);
        googleMap.getUiSettings().setRotateGesturesEnabled(enabled);
    }

    private void updateBounds(GoogleMap map, CameraPosition cp) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        // The stop query uses padded bounds, so stops just outside the visible region already have
        // markers when the user pans a little.
        bounds = RouteStore.padBounds(bounds);
        updateStopMarkers(cp.zoom, bounds);
    }

    /**
     * The route store gets the unpadded visible bounds and the zoom on every idle event, without
     * the one-second delay that the saved position has.
     */
    private void applyCameraZoom(GoogleMap map, CameraPosition cp) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        busModel.setBounds(bounds, cp.zoom);
        busModel.setAutoFit(true);
    }

    /**
     * The flag is true when there is no user location or the target is more than 10 from it, as
     * measured by SphericalUtil.computeDistanceBetween.
     */
    private void onCameraSettled(GoogleMap map, CameraPosition cp) {
        // Saved first, so the next onMapReady restores this exact view through
        // getSavedCameraPosition.
        AppPreferences.saveCameraPosition(cp);
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        // Example for the flag: with the target 8 from the user location the flag is false, with
        // 12 it is true, and with no known location it is always true.
        LatLng loc = trackingViewModel.userLocation.getValue();
        EventBus.getDefault().postSticky(new CameraMoveEvent(
            bounds,
            busModel.getMapState(),
            loc == null || SphericalUtil.computeDistanceBetween(cp.target, loc) > 10));
    }

    private static void logError(Throwable error) {
    }

    // Callback called by mapview core when marker is clicked
    private boolean onMarkerClick(Marker marker) {
        // Vehicle markers carry a RouteArrival tag and stop markers a Stop tag; markers with any
        // other tag or no tag are ignored.
        Object tag = marker.getTag();
        if (tag instanceof RouteArrival) {
            RouteArrival arrival = (RouteArrival) tag;
            this.trackingViewModel.selectedVehicle.setValue(arrival);
            // Following a vehicle works by writing its position into userLocation, whose observer
            // then moves the camera through moveCamera.
            if (this.trackingViewModel.followVehicle.getValue()) {
                this.trackingViewModel.userLocation.setValue(arrival.getPosition());
            }
        }
        else if (tag instanceof Stop) {
            Stop stop = (Stop) tag;
            Stop selectedStop = this.trackingViewModel.selectedStopLive.getValue();
            // Clicking the stop that is already selected does nothing, so observers of
            // selectedStopLive are not fired a second time for the same id.
            if (selectedStop == null || selectedStop.getId() != stop.getId()) {
                // The favourite flag is set from favMarkers before publishing, so the stop panel
                // sees whether the stop currently has a favourite marker.
                stop.setFavorite(this.favMarkers.containsKey(stop.getId()));
                this.trackingViewModel.selectedStopLive.setValue(stop);
            }
        }
        // Returning true consumes the click, so the map does not open an info window or recenter
        // on the marker by default.
        return true;
    }

    /**
     * With controlsVisible off, a click turns it on. With it on and sheetExpanded on, the arrival is
     * cleared. Otherwise the toggle always sets it to false, because it is true in that branch.
     */
    private void onMapClick(LatLng point) {
        if (!this.trackingViewModel.controlsVisible.getValue()) {
            this.trackingViewModel.controlsVisible.setValue(true);
        }
        else if (this.trackingViewModel.sheetExpanded.getValue()) {
            this.trackingViewModel.selectedVehicle.setValue(null);
        }
        else {
            this.trackingViewModel.controlsVisible.setValue(
                !this.trackingViewModel.controlsVisible.getValue());
        }
    }

    /**
     * A null stop hides the selection marker; a non-null stop moves it and retags it, so clicking
     * it again resolves to the same stop.
     */
    private void showStop(Stop stop) {
        if (this.myLocationMarker != null) {
            boolean show = false;
            if (stop != null) {
                show = true;
                BitmapDescriptor icon = selectedStopIcon;
                // With heading icons enabled, a new bitmap is drawn from selectedStopBitmap in
                // inactiveColor, rotated by the stop's heading; otherwise the shared selected icon
                // is reused.
                if (useStopIcons && stop.hasHeading()) {
                    icon = (BitmapDescriptorFactory.fromBitmap(BitmapUtils.drawHeading(selectedStopBitmap, inactiveColor, stop.getHeading())));
                }
                myLocationMarker.setIcon(icon);
                myLocationMarker.setPosition(stop.getLatLng());
                myLocationMarker.setTag(stop);
            }
            myLocationMarker.setVisible(show);
        }

        // The arrival list is rebuilt from the current routeMap only when updateStopRoutes returns
        // false.
        if (!busViewModel.updateStopRoutes(stop)) {
            this.updateStopsList(busViewModel.routeMap);
        }
    }

    /**
     * A null location, for example before any fix, leaves the camera where it is.
     */
    private void moveCamera(GoogleMap googleMap, LatLng latLng) {
        if (latLng != null) {
            RouteArrival ra = this.trackingViewModel.selectedVehicle.getValue();
            // Rotation applies only when all four conditions hold: following a vehicle, both
            // rotation preferences on, and a vehicle selected. The camera then keeps its current
            // zoom and turns to the vehicle's bearing; otherwise it pans with zoom and bearing
            // unchanged.
            googleMap.animateCamera(trackingViewModel.followVehicle.getValue() && AppPreferences.isMapAutoRotateEnabled() && AppPreferences.isMapRotationEnabled() && ra != null
                    ? CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                            .target(latLng)
                            .zoom(googleMap.getCameraPosition().zoom)
                            .bearing(ra.getBearing()).build())
                    : CameraUpdateFactory.newLatLng(latLng));
        }
    }


    /**
     * Any exception from the scale update is dropped, so a failing frame does not stop later move
     * events from updating the scale.
     */
    private void updateScale(GoogleMap map) {
        try {
            this.scaleView.updateCamera(map.getCameraPosition());
        } catch (Exception ignored) {
        }
    }

    /**
     * Minutes become milliseconds: 5 minutes gives 300000. Reaching it asks for an ad and resets
     * elapsedMs to 0, which restarts the count. A negative setting never triggers; 0 triggers on
     * every tick.
     */
    private void onAutoRefresh(Long elapsed) {
        long autoRefresh = Analytics.getAutoRefreshMinutes() * 60000L;
        if (elapsed >= autoRefresh && autoRefresh >= 0) {
            ((MainActivity) getActivity()).showInterstitialAd();
            busViewModel.elapsedMs.setValue(0L);
        }
    }

    /**
     * A Play Services result other than 0 (ConnectionResult.SUCCESS) shows the platform's error
     * dialog and never creates the map, so onMapReady is not called and googleMap stays null.
     */
    private void initMapFragment() {
        int resultCode = GoogleApiAvailability
            .getInstance()
            .isGooglePlayServicesAvailable(CityBusApplication.getInstance());
        if (resultCode != 0) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),
                resultCode, 9001).show();
        } else {
            // The map fragment is looked up by tag first, so a recreated view reuses it instead of
            // stacking a second map. getMapAsync later calls onMapReady with the map.
            FragmentManager manager = getChildFragmentManager();
            SupportMapFragment mapFragment = (SupportMapFragment) manager
                .findFragmentByTag("tracking_map_fragment");
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                manager.beginTransaction().replace(
                    ViewIds.map_container, mapFragment, "tracking_map_fragment").commit();
            }
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * The one-shot timer fires 1000 ms later and centers on the user once; it is added to
     * disposables so destroying the view cancels a pending center.
     */
    private void startTracking() {
        // Auto-focus is scheduled only on the false-to-true transition of followingUser, so
        // calling startTracking again while already following does not queue another center.
        if (!trackingViewModel.followingUser.getValue() && AppPreferences.isMapAutoFocusEnabled()) {
            this.disposables.add(Observable.timer(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onRefreshTick));
        }
        trackingViewModel.followingUser.setValue(true);
    }

    /**
     * Called once by the timer in startTracking; the tick value is unused.
     */
    private void onRefreshTick(Long t) {
        UiUtils.centerOnLocation(getActivity(), googleMap);
    }

    /**
     * With no stop selected the panel is left unchanged. Example: a stop serving route ids [4, 9]
     * and a routeMap holding arrivals for routes 4, 7 and 9 gives a list of the arrivals for 4 and
     * 9, in routeMap order.
     */
    private void updateStopsList(ArrayMap<Long, RouteArrival> routeMap) {
        Stop stop = trackingViewModel.selectedStopLive.getValue();
        if (stop != null) {
            ArrayList<RouteArrival> stopArrivals = new ArrayList<>();
            List<Long> stopRouteIds = stop.getRouteIds();
            for (int i = 0; i < routeMap.size(); i++) {
                RouteArrival arrival = routeMap.valueAt(i);
                if (stopRouteIds.contains(arrival.getRoute().getId())) {
                    stopArrivals.add(arrival);
                }
            }
            stopListPanel.setArrivals(stopArrivals);
        }
    }

    /**
     * The notice is enqueued only when tryUpdateWhatsNewVersion(3700) returns true;
     * dialogManager.onResume runs in every case so dialogs already queued can be shown.
     */
    private void showPendingDialogs() {
        DialogManager dialogManager = DialogManager.getInstance();
        if (AppPreferences.tryUpdateWhatsNewVersion(3700)) {
            Bundle bundle = new Bundle();
            bundle.putInt("resource_icon", DrawableIds.notice_icon);
            bundle.putInt("resource_title", StringIds.notice_title);
            bundle.putString("neutral_button_name", getString(StringIds.notice_button));
            bundle.putString("neutral_button_url", getString(StringIds.notice_url));
            bundle.putString("message", getString(StringIds.notice_message));
            dialogManager.enqueue(40, bundle, 1);
        }
        dialogManager.onResume();
    }

    /**
     * Called from onMapReady, so the map-related tutorial steps run against a ready map.
     */
    private void showTutorial() {
        if (getActivity() == null) {
            return;
        }
        ShowcaseTutorial tutorial = ((MainActivity) getActivity()).getShowcaseHelper();
        // updating is true while the tutorial has not been skipped; in that case dialogs are
        // suspended so they do not cover the tutorial, and pending dialogs are shown only on the
        // skipped path.
        trackingViewModel.updating = !ShowcaseTutorial.isSkipped();
        if (trackingViewModel.updating) {
            DialogManager.getInstance().setSuspended(true);
            if (tutorial.hasPendingMapSteps()) {
                tutorial.showMapSteps(this, menuButton, routesList, panelToggle, panelContainer);
            } else if (getView() != null) {
                tutorial.showHint(this, hintView);
            }
        } else {
            showPendingDialogs();
        }
    }

    private void loadIcons() {
        int iconSize = AppPreferences.getStopSize();
        float density = getResources().getDisplayMetrics().density;
        activeColor = ContextCompat.getColor(getContext(), ColorIds.stop_marker);
        inactiveColor = ContextCompat.getColor(getContext(), ColorIds.stop_marker_selected);
        // mutate gives this drawable its own state, so recolouring the fill below does not change
        // other users of the same resource; the one drawable is rendered twice, first in
        // activeColor and then in inactiveColor.
        LayerDrawable markerDrawable = (LayerDrawable) AppCompatResources.getDrawable(getContext(), DrawableIds.stop_marker).mutate();
        GradientDrawable markerFill = (GradientDrawable) markerDrawable.findDrawableByLayerId(ViewIds.stop_marker_fill);
        markerFill.setColor(activeColor);
        // Sizes scale the stored stop size by screen density: a size of 20 at density 2.0 gives 40
        // px plain icons and (20 + 4) * 2 = 48 px selected icons.
        int size = (int) (iconSize * density);
        stopIcon = BitmapDescriptorFactory.fromBitmap(stopBitmap = UiUtils.toBitmap(markerDrawable, size, size));
        markerFill.setColor(inactiveColor);
        int selectedSize = (int) (density * (iconSize + 4));
        selectedStopIcon = BitmapDescriptorFactory.fromBitmap(selectedStopBitmap = UiUtils.toBitmap(markerDrawable, selectedSize, selectedSize));
        Drawable favDrawable = AppCompatResources.getDrawable(getContext(), DrawableIds.fav_stop);
        DrawableCompat.setTint(favDrawable, inactiveColor);
        // The favourite size is iconSize + 7 with no density factor applied here: 20 gives 27 for
        // each side.
        int favSize = iconSize + 7;
        favStopIcon = UiUtils.toMarkerIcon(favDrawable, favSize, favSize);
        List<FavStop> favStops = CityBusApplication.getCityRepository().getFavStops();
        ArrayList<Long> favStopIds = new ArrayList<>(favStops.size());
        for (FavStop favStop : favStops) {
            favStopIds.add(favStop.getStopId());
        }
        // Every favourite stop gets a marker at once, whatever the zoom or bounds, so favourites
        // stay visible when plain stops are hidden below zoom 15.
        for (Stop stop : CityBusApplication.getCityRepository().getSortedStops(favStopIds)) {
            // These 0.2F values and the 0.1F for plain stops must match the ones toggleFavorite
            // sets with setZIndex when a marker moves between the two maps.
            Marker marker = googleMap.addMarker(new MarkerOptions().position(stop.getLatLng()).zIndex(0.2F).anchor(0.5F, 0.5F).icon(favStopIcon));
            marker.setTag(stop);
            favMarkers.put(stop.getId(), marker);
        }
        // A single hidden marker, created at (0, 0) and with zIndex 0.9 above stops at 0.1 and
        // favourites at 0.2, is reused for every selected stop by showStop.
        myLocationMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(0.0, 0.0)).flat(true).zIndex(0.9F).anchor(0.5F, 0.5F).visible(false).icon(selectedStopIcon));
    }

    // hides all stop markers, then shows the ones inside the bounds when zoomed in enough
    private void updateStopMarkers(float zoom, LatLngBounds bounds) {
        // Only markers that are currently visible are touched, which avoids a setVisible call for
        // each cached marker that is already hidden.
        for (Marker marker : stopMarkers.values()) {
            if (marker.isVisible()) {
                marker.setVisible(false);
            }
        }
        // Below zoom 15 the method ends with every plain stop marker hidden; favourite and
        // selection markers are not in this map and keep their state.
        if (zoom < 15.0F) {
            return;
        }
        for (Stop stop : CityBusApplication.getCityRepository().getStopsInBounds(bounds)) {
            long id = stop.getId();
            // Markers are created lazily and cached by stop id, so a stop seen before is only made
            // visible again, not added twice.
            if (stopMarkers.containsKey(id)) {
                Marker marker = stopMarkers.get(id);
                if (marker != null) {
                    marker.setVisible(true);
                }
                continue;
            }
            // Stops with a favourite marker are skipped, so a stop never gets a second, plain
            // marker drawn under its favourite marker.
            if (!favMarkers.containsKey(id)) {
                // A heading marker is drawn flat so it rotates with the map instead of facing the
                // screen.
                boolean trackable = useStopIcons && stop.hasHeading();
                BitmapDescriptor icon = trackable ? BitmapDescriptorFactory.fromBitmap(BitmapUtils.drawHeading(stopBitmap, activeColor, stop.getHeading())) : stopIcon;
                Marker marker = googleMap.addMarker(new MarkerOptions().position(stop.getLatLng()).flat(trackable).zIndex(0.1F).anchor(0.5F, 0.5F).icon(icon));
                marker.setTag(stop);
                stopMarkers.put(id, marker);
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
        // Without a map nothing changes and false is returned, the same value as for a stop that
        // stopped being a favourite.
        if (this.googleMap == null) {
            return false;
        }

        long id = stop.getId();
        // The new state is the opposite of favMarkers membership, so calling it twice on the same
        // stop returns true and then false.
        boolean favorite = !this.favMarkers.containsKey(id);
        if (favorite) {
            // An existing plain marker is reused and converted, so the stop never shows two
            // markers; if the stop had no plain marker, for example because it was never in view
            // at zoom 15 or above, a new one is added.
            Marker marker = this.stopMarkers.remove(id);
            if (marker != null) {
                marker.setFlat(false);
                marker.setIcon(favStopIcon);
                marker.setZIndex(0.2f);
                marker.setVisible(true);
            }
            else {
                marker = this.googleMap.addMarker(new MarkerOptions()
                    .position(stop.getLatLng())
                    .zIndex(0.2f)
                    .anchor(0.5f, 0.5f)
                    .icon(favStopIcon));
                marker.setTag(stop);
            }
            this.favMarkers.put(id, marker);
        }
        else {
            // A removed favourite gets the plain icon and z-index back and moves into stopMarkers.
            Marker marker = this.favMarkers.remove(id);
            if (marker != null) {
                BitmapDescriptor icon = stopIcon;
                boolean trackable = useStopIcons && stop.hasHeading();
                if (trackable) {
                    icon = (BitmapDescriptorFactory.fromBitmap(BitmapUtils.drawHeading(stopBitmap, activeColor, stop.getHeading())));
                }
                marker.setFlat(trackable);
                marker.setIcon(icon);
                marker.setZIndex(0.1f);
                stopMarkers.put(id, marker);
                // A marker returned to stopMarkers is re-checked against the current camera, so it
                // hides when off-screen or zoomed out.
                this.updateStopMarkers(this.googleMap.getCameraPosition().zoom,
                    RouteStore.padBounds(this.googleMap.getProjection().getVisibleRegion().latLngBounds));
            }
        }
        // true means the stop now has a favourite marker.
        return favorite;
    }

    @Override
    public int getPageIndex() {
        return 1;
    }

    /**
     * Priority 100 makes EventBus deliver this handler before lower-priority subscribers of the
     * same event on the same posting thread.
     */
    @Subscribe(priority = 100)
    public void onBusesUpdate(StatusEvent event) {
        // Only status 200 with the activity-scoped view model available refreshes markers and
        // arrivals; vehicle markers are updated only once the map exists, but the stop list is
        // refreshed either way.
        if (event.getStatus() == 200 && busViewModel != null) {
            ArrayMap<Long, RouteArrival> routeMap = busViewModel.routeMap;
            if (googleMap != null) {
                busModel.updateMarkers(routeMap, googleMap, event.isShowPlaceholder());
                if (AppPreferences.isShowVehiclesCount()) {
                    trackingViewModel.pendingRouteCounts.setValue(busModel.getPendingCounts());
                }

                RouteArrival ra = trackingViewModel.selectedVehicle.getValue();
                // As in onMarkerClick, a followed vehicle's new position goes to userLocation, so
                // every status update moves the camera with it.
                if (trackingViewModel.followVehicle.getValue() && ra != null) {
                    trackingViewModel.userLocation.setValue(ra.getPosition());
                }
            }

            this.updateStopsList(routeMap);
        } else {
            // Any other status, or a missing view model, empties the stop arrival list.
            this.stopListPanel.clear();
        }
        // selectedTab is set from the status code on both paths.
        trackingViewModel.selectedTab.setValue(event.getStatus());
    }

    /**
     * Filter slot 2 is set from the flag; filterCount.refresh follows so the count reflects the
     * change.
     */
    public void setRouteFilter(boolean filter) {
        this.trackingViewModel.setFilter(2, filter);
        this.trackingViewModel.filterCount.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MaterialElevationScale exitTransition = new MaterialElevationScale(false);
        final MaterialElevationScale enterTransition = new MaterialElevationScale(true);
        setExitTransition(exitTransition);
        setEnterTransition(enterTransition);

        CityDisplayConfig.setDrawMode(AppPreferences.getDrawMode());
        CityDisplayConfig.setFramerate(AppPreferences.getAnimationFramerate());

        // StateViewModel is scoped to the activity and shared with it, while MapViewModel below is
        // scoped to this fragment.
        mapViewModel = new ViewModelProvider(getActivity())
            .get(StateViewModel.class);

        trackingViewModel = new ViewModelProvider(this)
            .get(MapViewModel.class);
        busModel = trackingViewModel.routeStore;

        // Read once per fragment instance, so a changed preference takes effect only when the
        // fragment is recreated.
        useStopIcons = AppPreferences.isShowStopsHeading();
    }

    @Override
    public boolean handleBack() {

        // Back first closes a selected stop and reports the press as handled; with no stop
        // selected false lets the host handle it.
        if (this.trackingViewModel.selectedStopLive.getValue() != null) {
            // close the selected stop first
            this.trackingViewModel.selectedStopLive.setValue(null);
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Analytics.logScreen(getContext(), "tracking");
        View mapView = inflater.inflate(LayoutIds.fragment_tracking, container, false);
        menuButton = mapView.findViewById(ViewIds.menu_button);
        menuButton.setOnClickListener(this::onMenuClick);
        mapView.findViewById(ViewIds.feedback_button).setOnClickListener(TrackingFragment::onFeedbackClick);

        routesList = mapView.findViewById(ViewIds.routes_list);
        panelToggle = mapView.findViewById(ViewIds.panel_toggle);
        // post defers requestCenter until the view is attached and laid out.
        panelToggle.post(this::requestCenter);
        hintView = mapView.findViewById(ViewIds.hint_view);

        mapContainer = mapView.findViewById(ViewIds.map_container);
        scaleView = mapView.findViewById(ViewIds.scale_view);
        // The panels are built before initMapFragment, so onMapReady can use routesPanel and the
        // other views as soon as the map arrives.
        routesPanel = new MapPanelController(this, trackingViewModel, mapView, routesList);
        stopPanel = new RouteInfoSheet(this, trackingViewModel, panelToggle, scaleView);
        infoPanel = new OnboardingBanner(this, trackingViewModel, hintView);


        panelContainer = mapView.findViewById(ViewIds.bottom_panel);
        stopListPanel = new StopListPanel(this, trackingViewModel,
            mapView, panelContainer, panelToggle);

        // Observed with the view lifecycle owner, so the follow button's visibility tracks
        // followVehicle only while this view exists.
        View followUser = mapView.findViewById(ViewIds.follow_button);
        trackingViewModel.followVehicle.observe(getViewLifecycleOwner(),
            v -> setViewVisible(followUser, v));

        // Runs last, once every view field and panel has been assigned.
        this.initMapFragment();
        return mapView;
    }

    @Subscribe
    public void onDBUpdate(RoutesUpdatedEvent event) {
        ArrayList<Long> routeIds = CityBusApplication
                .getInstance().getSelectedRoutes();
        // retainAll changes the event's own list, keeping only ids of routes the user has
        // selected, so any later reader of this event sees the reduced list.
        event.getRouteIds().retainAll(routeIds);
        FragmentActivity activity = getActivity();
        // No snackbar is shown while the activity is being recreated or is finishing, which avoids
        // binding one to a view that is going away.
        if (activity != null && !activity.isChangingConfigurations()
                && !activity.isFinishing()) {
            int size = event.getRouteIds().size();
            // With no affected selected routes the message shows for 3500 ms with no action;
            // otherwise it stays 10000 ms and offers a restart.
            this.snackbar = Snackbar.make(getView(), getString(StringIds.db_updated),
                    size == 0 ? 3500 : 10000);
            if (size > 0) {
                snackbar.setAction(StringIds.restart, v -> openMainActivity(activity, v));
            }
            snackbar.show();
        }
    }

    /**
     * The current activity is finished and a new MainActivity started, with transitions suppressed
     * on both steps so the restart shows no animation.
     */
    private void openMainActivity(FragmentActivity activity, View v) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroyView() {
        // clear disposes the current subscriptions but leaves the composite usable, so the next
        // onMapReady can add to it again.
        disposables.clear();
        this.stopPanel.onDestroyView();
        this.infoPanel.unregisterEvents();
        this.busModel.detach();

        if (this.googleMap != null) {
            // clear removes every marker from the map; the references are dropped and googleMap
            // set to null so the other handlers skip map work until a new map arrives.
            this.googleMap.clear();
            this.googleMap = null;
        }

        // Both caches are emptied so the next onMapReady rebuilds markers for the new map instead
        // of reusing markers from the old one.
        for (Marker marker : this.stopMarkers.values()) {
            marker.remove();
        }
        this.stopMarkers.clear();

        for (Marker marker : this.favMarkers.values()) {
            marker.remove();
        }
        this.favMarkers.clear();

        if (snackbar != null) {
            snackbar.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Sticky, so registering in onStart delivers the last selection at once.
     */
    @Subscribe(priority = 1, sticky = true)
    public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
        ArrayList<Long> ids = event.getRouteIds();
        this.busModel.setRouteIds(ids);
        trackingViewModel.routeIds.setValue(ids);
        // Filter 7 is on only for an empty selection, and filter 3 only above 30 ids: 30 leaves it
        // off, 31 turns it on.
        trackingViewModel.setFilter(7, ids.isEmpty());
        trackingViewModel.setFilter(3, ids.size() > 30);
        trackingViewModel.filterCount.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are handled only between onStart and onStop, so a stopped fragment misses
        // non-sticky status and database events.
        EventBus.getDefault().register(this);
        busViewModel.setRefreshEnabled(false);
        if (!this.trackingViewModel.controlsVisible.getValue()) {
            this.trackingViewModel.controlsVisible.setValue(false);
        }
    }

    @Override
    public void onStop() {
        // Unregistered before pausing the view model and before super.onStop, so no event is
        // handled during teardown.
        EventBus.getDefault().unregister(this);
        busViewModel.pause();
        super.onStop();
    }

    /**
     * Each call replaces any earlier idle listener on the map, so only the most recently
     * subscribed emitter receives positions.
     */
    private void scheduleCameraIdle(GoogleMap googleMap, ObservableEmitter<CameraPosition> cameraEmitter) {
        googleMap.setOnCameraIdleListener(() -> this.onCameraIdle(googleMap, cameraEmitter));
    }

    /**
     * Each idle event first updates bearing, route info and the scale if it is shown, then emits
     * the position into the stream built in onMapReady.
     */
    private void onCameraIdle(GoogleMap map, ObservableEmitter<CameraPosition> emitter) {
        CameraPosition mapPosition = map.getCameraPosition();
        this.busModel.setBearing(mapPosition.bearing);
        this.stopPanel.updateRouteInfo();

        if (this.mapViewModel.scaleVisible.getValue()) {
            if (this.scaleView != null) {
                this.scaleView.updateCamera(mapPosition);
            }
        }
        emitter.onNext(mapPosition);
    }

    /**
     * The activity-scoped DetailedViewModel is assigned here, after onCreateView, so onStart and
     * the event handlers, which run later, find it set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        busViewModel = new ViewModelProvider(getActivity())
                .get(DetailedViewModel.class);
        // Each change of elapsedMs is checked in onAutoRefresh, which resets it to 0 once the
        // refresh interval is reached.
        busViewModel.elapsedMs.observe(getViewLifecycleOwner(), this::onAutoRefresh);
    }

}
