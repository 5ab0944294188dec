/*
 * Shows the city's stops on a Google map, with a stop search box and a bottom sheet that lists the
 * routes of the selected stop. onCreateView builds the views, wires up search and the sheet, and
 * asks for the map. onMapReady then styles the map, builds the marker icons, adds each stop to a
 * ClusterManager and starts observing the selected stop. The view model's selectedStop,
 * sheetState, cameraPosition and mapVisible values are the shared state: map taps, marker clicks,
 * search picks and sheet gestures write them, and observers respond by moving the camera, filling
 * the sheet and sliding the panels.
 */
package app.stops;

import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.Observable;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.transition.MaterialContainerTransform;
import com.google.android.material.transition.MaterialElevationScale;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.jakewharton.rxbinding2.widget.AdapterViewItemClickEvent;
import com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import com.google.firebase.analytics.FirebaseAnalytics;

import common.BaseFragment;
import app.common.ColorIds;
import app.common.DimenRes;
import app.common.DrawableIds;
import app.common.LayoutIds;
import app.common.MapIconRes;
import app.common.StringIds;
import app.common.ViewIds;

import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.collection.LongSparseArray;

import ads.AppPreferences;
import ads.Analytics;
import ads.BitmapUtils;
import ads.DialogManager;
import ads.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.views.MapScaleView;

/**
 * Callbacks arrive in a fixed order. onCreate loads favorites and the view model, onCreateView
 * binds the views, and onMapReady runs only after the asynchronous map request that onCreateView
 * makes, so any code that touches map, clusterManager or selectedMarker must allow for them still
 * being null.
 */
public class StopsFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener {

    private View bottomSheet;

    private StopMapViewModel viewModel;

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Maps a stop id to the cluster item made for it in onMapReady, so a favorite toggle can find
     * that stop's rendered marker.
     */
    private final LongSparseArray<StopMarkerRenderer.StopClusterItem> markerByStopId = new LongSparseArray<>();
    /**
     * The launcher has to be registered while the fragment is being constructed, which is why it
     * is a field initializer and not set up in a lifecycle method.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
    private GoogleMap map;
    private ClusterManager<StopMarkerRenderer.StopClusterItem> clusterManager;
    /**
     * Favorite records keyed by stop id, loaded in onCreate and kept in step with the repository
     * when the star is tapped.
     */
    private LongSparseArray<FavStop> favStops;
    private BitmapDescriptor favIconMarker;
    private BitmapDescriptor normalIconMarker;
    private BitmapDescriptor selectedIconMarker;
    /**
     * Plain bitmaps are kept next to their descriptors because stops with a heading get a fresh
     * icon drawn from them on each use.
     */
    private Bitmap normalIconBitmap;
    private Bitmap selectedIconBitmap;
    private boolean useStopIcons;
    /**
     * True only when onCreateView ran without saved state, so the "stop_id" argument is applied
     * once and not again after recreation.
     */
    private boolean freshStart;
    /**
     * Set in onDestroyView, so a map callback that arrives late does not act on the arguments.
     */
    private boolean destroyed;
    private RouteAdapter routeAdapter;
    /**
     * The normal marker fill colour, kept so a stop removed from favorites can be redrawn with a
     * heading in the same colour.
     */
    private int fillColor;

    private AutoCompleteTextView searchView;
    private TextView stopNameView;
    private RecyclerView routeList;
    private View topPanel;
    private View permissionHint;
    private View controlsView;
    private View sheetContent;
    /**
     * Display density from onCreateView, used to turn dp sizes into pixels, for example 8 dp at
     * density 2 is 16 px.
     */
    private float density;

    /**
     * Turns a dropdown pick into the selected stop. retry resubscribes after an error, so one bad
     * click does not end the stream.
     */
    private void observeStopSearch(AutoCompleteTextView editText) {
        Observable<Stop> clickObservable = RxAutoCompleteTextView.itemClickEvents(editText)
                .map(clickEvent -> stopAtPosition(editText, clickEvent))
                .retry();
        disposables.add(
                clickObservable.subscribe(stop -> selectStopFromSearch(editText, stop),
                        StopsFragment::ignoreError)
        );
    }

    /**
     * Runs a repository search once typing has paused for 750 ms. The search runs on the
     * computation scheduler and its results come back on the main thread. retry resubscribes after
     * an upstream error, so the box keeps working.
     */
    private void bindSearchText(AutoCompleteTextView editText) {
        Observable<List<Stop>> searchObservable = RxTextView.textChanges(editText)
                .debounce(750, TimeUnit.MILLISECONDS)
                .filter(this::shouldSearch)
                .map(CharSequence::toString)
                .observeOn(Schedulers.computation())
                .flatMap(StopsFragment::searchStops)
                .observeOn(AndroidSchedulers.mainThread())
                .retry();
        disposables.add(
                searchObservable
                        .subscribe(stops -> showSearchResults(editText, stops),
                                error -> hideSearchResults(editText, error))
        );
    }

    /**
     * Shows only the stop name for each row. A new adapter is made for each result list.
     */
    private static class StopSearchAdapter extends ArrayAdapter<Stop> {

        private final Context context;
        private final int layoutRes;
        private final List<Stop> stops;

        StopSearchAdapter(Context context, int resource, List<Stop> objects) {
            super(context, resource, objects);
            this.context = context;
            layoutRes = resource;
            stops = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and only a null one is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            }
            TextView txt = convertView.findViewById(ViewIds.stop_name);
            txt.setText(getItem(position).getName());
            return convertView;
        }
    }

    /**
     * The clicked position is read from the adapter the box holds at that moment, which is the
     * latest one set by showSearchResults.
     */
    private static Stop stopAtPosition(AutoCompleteTextView editText, AdapterViewItemClickEvent itemClickEvent) {
        return (Stop) editText.getAdapter().getItem(itemClickEvent.position());
    }

    private void selectStopFromSearch(AutoCompleteTextView editText, Stop stop) {
        viewModel.selectedStop.setValue(stop);
        UiUtils.hideKeyboard(editText);
    }

    private static void ignoreError(Throwable throwable) {
    }

    /**
     * At least four characters, and only while the box has focus. This keeps text set from code,
     * after the box has lost focus, from starting a search.
     */
    private boolean shouldSearch(CharSequence constraint) {
        return constraint.length() > 3 && searchView.isFocused();
    }

    /**
     * The repository call is made inside flatMap, so it runs on the computation thread that
     * observeOn picked upstream.
     */
    private static Observable<List<Stop>> searchStops(String constraint) {
        return Observable.just(CityBusApplication.getCityRepository().searchStops(constraint));
    }

    private void showSearchResults(AutoCompleteTextView editText, List<Stop> results) {
        // The adapter is replaced on each result, so stopAtPosition always reads from the newest
        // list.
        editText.setAdapter(new StopSearchAdapter(getContext(), LayoutIds.item_stop_search, results));
        String typedText = editText.getText().toString();
        // The list stays closed when the first result's name equals the typed text exactly, for
        // example once a stop's full name is in the box. An empty result list still opens the
        // dropdown.
        if (results.size() >= 1 && typedText.equals(results.get(0).getName())) {
            editText.dismissDropDown();
        } else {
            editText.showDropDown();
        }
    }

    private static void hideSearchResults(AutoCompleteTextView editText, Throwable throwable) {
        editText.dismissDropDown();
    }

    /**
     * Location is enabled if either of the two requested permissions was granted. If the map is
     * not ready yet, nothing happens here; in that case onMapReady decides on its own check.
     */
    private void onPermissionResult(Map<String, Boolean> results) {
        if (results.containsValue(true) && map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Used as the focus listener: the search box takes the full width while focused and shrinks to
     * 1 px otherwise. The CHANGING layout transition turned on in onCreateView animates the
     * change.
     */
    private static void setMatchParentWidth(View view, boolean focused) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = focused ? ViewGroup.LayoutParams.MATCH_PARENT : 1;
        view.setLayoutParams(params);
    }

    /**
     * The search button toggles focus, and the keyboard follows the focus.
     */
    private void toggleSearchFocus(View v) {
        if (searchView.isFocused()) {
            UiUtils.hideKeyboard(searchView);
            searchView.clearFocus();
        } else {
            searchView.requestFocus();
            UiUtils.showKeyboard(searchView);
        }
    }

    /**
     * The top panel's position enters the map padding, so each relayout recomputes it.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updateMapPadding();
    }

    /**
     * Runs on each mapVisible change. Focus is cleared first so the search box does not stay open
     * behind the moving panels.
     */
    private void slidePanels(float distance, View controlsView, Boolean mapVisible) {
        UiUtils.hideKeyboard(searchView);
        searchView.clearFocus();
        if (topPanel.getWidth() != 0) { // check if laid out
            // With the overlay shown, the panels go back to their untranslated places. Otherwise
            // the top panel moves right by distance, the cue and controls move left, and the scale
            // moves down.
            if (mapVisible) {
                distance = 0;
            }
            topPanel.animate().setDuration(300).translationX(distance);
            controlsView.animate().setDuration(300).translationX(-distance);
            mapScaleView.animate().setDuration(300).translationY(distance);
            if (this.controlsView != null) {
                this.controlsView.animate().setDuration(300).translationX(-distance);
            }
        }
        Activity activity = getActivity();
        // The status bar is changed only when the activity is neither being recreated nor
        // finishing.
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            UiUtils.setLightStatusBar(activity.getWindow(), !mapVisible);
        }
    }

    /**
     * A single hidden marker created in onMapReady, moved to whichever stop is selected and drawn
     * above the other markers.
     */
    private Marker selectedMarker;

    /**
     * Observer of selectedStop. A null stop changes nothing here; hiding the marker is left to
     * onSheetStateChanged. selectedMarker exists by the time this runs, because the observer is
     * registered only after the marker is added.
     */
    private void showStopDetails(int selectedColor, ImageView favButton, Stop stop) {
        if (stop != null) {
            selectedMarker.setPosition(stop.getLatLng());
            selectedMarker.setVisible(true);
            // With heading icons on, a stop that has a heading gets a new bitmap with its heading
            // drawn in the selected colour; any other stop uses the shared selected icon.
            if (useStopIcons) {
                BitmapDescriptor markerIcon = stop.hasHeading() ? BitmapDescriptorFactory.fromBitmap(
                        BitmapUtils.drawHeading(selectedIconBitmap, selectedColor, stop.getHeading())) : selectedIconMarker;
                selectedMarker.setIcon(markerIcon);
            }
            stopNameView.setText(stop.getName());
            favButton.setImageResource(stop.isFavorite() ? DrawableIds.ic_star : DrawableIds.ic_star_border);
            // Route ids are grouped by the repository, and the adapter gets the grouped result
            // whole.
            SparseArray<List<Route>> routes = CityBusApplication.getCityRepository().getRoutesByOrder(stop.getRouteIds(), null);
            routeAdapter.setRoutes(routes);
            // Selecting a stop while the sheet is hidden opens it collapsed, once the sheet has laid
            // out the routes. Any other sheet state is kept.
            if (viewModel.sheetState.getValue() == BottomSheetBehavior.STATE_HIDDEN) {
                viewModel.sheetState.setValue(BottomSheetBehavior.STATE_COLLAPSED);
            }
            routeList.post(() -> moveToStop(stop));
        }
    }

    /**
     * Selecting through the view model lets the observer fill the sheet. Returning true marks the
     * click as handled.
     */
    private boolean onClusterItemClick(StopMarkerRenderer.StopClusterItem item) {
        Stop stop = item.getStop();
        viewModel.selectedStop.setValue(stop);
        return true;
    }

    /**
     * Zooms the camera to fit every stop in the tapped cluster, using the screen size in pixels
     * with a tenth of the width as padding: on a 1080 px wide screen that is 108 px.
     */
    private boolean zoomToCluster(GoogleMap controller, Cluster cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        Collection<ClusterItem> stops = (Collection<ClusterItem>) cluster.getItems();
        for (ClusterItem stop : stops) {
            builder.include(stop.getPosition());
        }
        LatLngBounds bounds = builder.build();
        int maxSize = getResources().getDisplayMetrics().widthPixels;
        controller.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, maxSize, getResources().getDisplayMetrics().heightPixels, maxSize / 10));
        return true;
    }

    private void updateMapScale(GoogleMap controller) {
        mapScaleView.updateCamera(controller.getCameraPosition());
    }

    /**
     * The fragment takes over the camera idle listener, so it has to forward the event to
     * clusterManager itself or clusters would not be recomputed.
     */
    private void onMapCameraIdle(GoogleMap controller, boolean scaleVisible) {
        CameraPosition cameraPosition = controller.getCameraPosition();
        if (scaleVisible) {
            mapScaleView.updateCamera(cameraPosition);
        }
        // Storing the position makes the cameraPosition observer fire, but moveCameraIfChanged
        // sees the same position and does not move the camera again.
        viewModel.cameraPosition.setValue(cameraPosition);
        clusterManager.onCameraIdle();
    }

    /**
     * Clicks on the selected marker are consumed. Every other marker goes to the ClusterManager,
     * which routes it to the cluster or item listener.
     */
    private boolean isStopMarker(Marker marker) {
        return marker.equals(selectedMarker) || clusterManager.onMarkerClick(marker);
    }

    /**
     * The map click listener set last in onMapReady: each tap on empty map flips the overlay.
     */
    private void toggleMapOverlay(LatLng latLng) {
        viewModel.mapVisible.setValue(!viewModel.mapVisible.getValue());
    }

    private void hideSheet(LatLng latLng) {
        viewModel.sheetState.setValue(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Skips null positions and the one the camera already shows. This prevents a loop with
     * onMapCameraIdle, which writes back the position the camera has just settled on.
     */
    private static void moveCameraIfChanged(GoogleMap controller, CameraPosition cameraPosition) {
        if (cameraPosition != null && !controller.getCameraPosition().equals(cameraPosition)) {
            controller.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Padding is refreshed first so the stop is centred inside the area the sheet leaves free.
     */
    private void moveToStop(Stop stop) {
        updateMapPadding();
        map.animateCamera(CameraUpdateFactory.newLatLng(stop.getLatLng()));
    }

    private void onSheetStateChanged(BottomSheetBehavior bottomSheetBehavior, Integer state) {
        // The sheet callback below also writes into sheetState, so the state is applied only when
        // it differs. Otherwise the two would keep setting each other.
        if (bottomSheetBehavior.getState() != state) {
            bottomSheetBehavior.setState(state);
        }
        // Hiding the sheet also clears the selection, so the next tap on the same stop counts as a
        // new selection.
        if (state == BottomSheetBehavior.STATE_HIDDEN) {
            if (selectedMarker != null) {
                selectedMarker.setVisible(false);
            }
            viewModel.selectedStop.setValue(null);
        }
    }

    /**
     * A null route does nothing. Otherwise the route id goes to DialogManager, which shows the
     * dialog only if it is idle.
     */
    private static void onRouteClick(View view, int position, Route route) {
        if (route != null) {
            Bundle args = dialogs.BaseFragment.createArgs(view);
            args.putLong("route_id", route.getId());
            args.putBoolean("show_neutral_button", true);
            DialogManager.getInstance().showIfIdle(70, args);
        }
    }

    /**
     * The view model's sheetState and the behaviour's own state are kept in step in both
     * directions, and onSheetStateChanged stops them from feeding each other.
     */
    private void setupBottomSheet() {
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        viewModel.sheetState.observe(getViewLifecycleOwner(), state -> onSheetStateChanged(bottomSheetBehavior, state));
        // onSlide recomputes the padding on each frame so the map and sheet content follow a drag.
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                updateMapPadding();
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Only resting states are stored, so sheetState never holds a dragging or settling
                // value.
                if (newState != BottomSheetBehavior.STATE_DRAGGING && newState != BottomSheetBehavior.STATE_SETTLING) {
                    viewModel.sheetState.setValue(newState);
                }
            }
        });
    }

    /**
     * One column per 56 dp of width after 16 dp of margin, on a width capped at 520 dp. A 411 dp
     * screen gives (411 - 16) / 56 = 7 columns, and a 600 dp screen is capped to 520, giving 9.
     */
    private void setupRouteList(RecyclerView recyclerView) {
        recyclerView.setAdapter(routeAdapter = new RouteAdapter(new ArrayList<>(0), StopsFragment::onRouteClick));
        float screenWidth = UiUtils.getScreenWidthDp(getContext());
        screenWidth = Math.min(screenWidth, 520); // maximized width
        int columnCount = (int) ((screenWidth - 16) / 56f);
        GridLayoutManager recyclerLayoutManager = new GridLayoutManager(getContext(), columnCount);
        recyclerLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 1 fill a whole row; every other item takes one column.
                return routeAdapter.getItemViewType(position) == 1 ? columnCount : 1;
            }
        });
        recyclerView.setLayoutManager(recyclerLayoutManager);
    }

    /**
     * Set in onCreateView for screens at least 640 dp wide. On those, updateMapPadding does
     * nothing.
     */
    private boolean isWideScreen;

    /**
     * Before the stops showcase starts, the stop closest to the city centre is selected so that
     * the sheet has content for it to point at.
     */
    private void showTutorial() {
        if (getActivity() == null) {
            return;
        }
        ShowcaseTutorial tutorial = ((MainActivity) getActivity()).getShowcaseHelper();
        if (tutorial.shouldShowStops()) {
            Stop stop = CityBusApplication.getCityRepository().getClosestStop(CityBusApplication.getCurrentCity().getCenter());
            viewModel.selectedStop.setValue(stop);
            tutorial.showStopsShowcase((ViewGroup) stopNameView.getParent().getParent(), this);
        }
    }

    /**
     * Keeps the sheet content from rising above a fixed line below the top panel, and sets the
     * map's bottom padding from the sheet's top edge.
     */
    private void updateMapPadding() {
        if (isWideScreen) {
            return;
        }
        int topPanelTop = topPanel.getTop();
        float smallPadding = density * 8;
        // Example at density 2: topPanelTop 50 and sheet content bottom 400 give contentBottom 50
        // + 400 + 16 = 466.
        float contentBottom = topPanelTop + sheetContent.getBottom() + smallPadding;
        // The content may go no higher than 164 dp below the top panel's top. At density 2 with
        // the sheet top at 300, this is max(300, 50 + 328) = 378.
        float maxContentTop = Math.max(bottomSheet.getTop(), topPanelTop + density * 164);
        // The content only ever moves up: 378 - 466 gives a shift of -88 px, while a lower sheet
        // gives a positive difference and so 0.
        sheetContent.setTranslationY(Math.min(maxContentTop - contentBottom, 0));
        if (map != null) {
            // Example: a top panel 1400 px high at top 50 with the sheet top at 1200 gives 1400 +
            // 50 - 1200 = 250 px of bottom padding.
            float paddingBottom = topPanel.getHeight() + topPanelTop - bottomSheet.getTop();
            map.setPadding(0, topPanelTop, 0, (int) paddingBottom);
        }
    }

    /**
     * Map setup. The order matters: icons come before the renderer that uses them, selectedMarker
     * comes before the selectedStop observer, and the argument stop is applied after that observer
     * exists.
     */
    @Override
    @SuppressLint("ResourceType")
    public void onMapReady(final GoogleMap map) {
        // The view can be gone when the asynchronous map callback finally arrives.
        if (getView() == null) {
            return; // has been removed
        }
        this.map = map;
        updateMapPadding();
        boolean rotateEnabled = AppPreferences.isMapRotationEnabled();
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(),
                AppPreferences.isMapPoiEnabled() ? MapIconRes.map_style_poi : MapIconRes.map_style_no_poi));
        map.setMapType(AppPreferences.getMapType());
        map.setTrafficEnabled(AppPreferences.isMapTrafficEnabled());
        map.getUiSettings().setCompassEnabled(rotateEnabled);
        map.getUiSettings().setRotateGesturesEnabled(rotateEnabled);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setMapColorScheme(AppPreferences.getThemeSelection());
        // With rotation on, the map's own control view is moved below the top bar, at 1.5 margins
        // under it and one margin from the left.
        if (rotateEnabled && mapContainer != null) {
            controlsView = mapContainer.findViewById(5);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlsView.getLayoutParams();
            float margin = getContext().getResources().getDimension(DimenRes.margin);
            lp.topMargin = (int) (getResources().getDimension(DimenRes.top_bar_height) + margin * 1.5);
            lp.leftMargin = (int) margin;
            controlsView.setLayoutParams(lp);
        }

        // Both permissions are requested only when neither is granted. If either one is already
        // granted, location is turned on straight away.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            });
        } else {
            map.setMyLocationEnabled(true);
            permissionHint.setVisibility(View.VISIBLE);
        }

        // The camera jumps, without animation, to the position in the view model, so a recreated
        // fragment shows the same place as before.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(viewModel.cameraPosition.getValue()));
        map.setOnMapClickListener(this::hideSheet);
        viewModel.cameraPosition.observe(getViewLifecycleOwner(), cameraPosition -> moveCameraIfChanged(map, cameraPosition));

        // One LayerDrawable draws both stop icons. It is mutated so that changing the ring colour
        // does not affect other users of the same drawable resource.
        int markerSize = AppPreferences.getStopSize();
        fillColor = ContextCompat.getColor(getContext(), ColorIds.marker_normal);
        int selectedColor = ContextCompat.getColor(getContext(), ColorIds.marker_selected);
        LayerDrawable markerDrawable = (LayerDrawable) AppCompatResources.getDrawable(getContext(), DrawableIds.stop_marker).mutate();
        GradientDrawable ring = (GradientDrawable) markerDrawable.findDrawableByLayerId(ViewIds.marker_fill);
        // The ring colour must be set before each toBitmap call, because the same drawable is
        // drawn twice: first in the selected colour at markerSize + 4 dp, then in the normal
        // colour at markerSize dp.
        ring.setColor(selectedColor);
        selectedIconBitmap = UiUtils.toBitmap(markerDrawable, (int) (density * (markerSize + 4)), (int) (density * (markerSize + 4)));
        selectedIconMarker = BitmapDescriptorFactory.fromBitmap(selectedIconBitmap);
        ring.setColor(fillColor);
        normalIconBitmap = UiUtils.toBitmap(markerDrawable, (int) (density * markerSize), (int) (density * markerSize));
        normalIconMarker = BitmapDescriptorFactory.fromBitmap(normalIconBitmap);
        Drawable favIcon = AppCompatResources.getDrawable(getContext(), DrawableIds.ic_star);
        DrawableCompat.setTint(favIcon, selectedColor);
        // The favorite icon is a star tinted in the selected colour, 7 larger than the stop size.
        favIconMarker = UiUtils.toMarkerIcon(favIcon, markerSize + 7, markerSize + 7);

        clusterManager = new ClusterManager<>(getContext(), map);
        StopMarkerRenderer renderer = new StopMarkerRenderer(getContext(), map, clusterManager, normalIconBitmap, normalIconMarker, favIconMarker);
        renderer.setMinClusterSize(6);
        clusterManager.setRenderer(renderer);

        // Starts hidden at (0, 0) with zIndex 1, so that once shown it sits above the cluster
        // markers.
        selectedMarker = map.addMarker(new MarkerOptions().position(new LatLng(0, 0))
                .icon(selectedIconMarker).anchor(0.5f, 0.5f).zIndex(1f).visible(false).flat(true));
        ImageView favorite = getView().findViewById(ViewIds.favorite_button);
        favorite.setOnClickListener(this);
        viewModel.selectedStop.observe(getViewLifecycleOwner(), stop -> showStopDetails(selectedColor, favorite, stop));

        Bundle args = getArguments();
        // getLong returns 0 when the key is missing, so only a positive id selects a stop and
        // expands the sheet.
        if (freshStart && !destroyed && args != null) {
            long stopId = args.getLong("stop_id");
            if (stopId > 0) {
                Stop stopToShow = CityBusApplication.getCityRepository().getStop(stopId);
                viewModel.selectedStop.setValue(stopToShow);
                viewModel.sheetState.setValue(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        clusterManager.setOnClusterItemClickListener(this::onClusterItemClick);
        clusterManager.setOnClusterClickListener(cluster -> zoomToCluster(map, cluster));
        // The scale is kept updated during camera moves only when enabled. The idle listener
        // always stores the camera position.
        boolean scaleEnabled = AppPreferences.isMapScaleEnabled();
        if (scaleEnabled) {
            mapScaleView.updateCamera(map.getCameraPosition());
            map.setOnCameraMoveListener(() -> updateMapScale(map));
        }
        map.setOnCameraIdleListener(() -> onMapCameraIdle(map, scaleEnabled));
        map.setOnMarkerClickListener(this::isStopMarker);

        // Each stop is marked as favorite according to favStops before its cluster item is made,
        // so the renderer can draw it with the star icon.
        for (Stop stop : CityBusApplication.getCityRepository().getAllStops()) {
            stop.setFavorite(favStops.indexOfKey(stop.getId()) >= 0);
            StopMarkerRenderer.StopClusterItem item = new StopMarkerRenderer.StopClusterItem(stop);
            markerByStopId.put(stop.getId(), item);
            clusterManager.addItem(item);
        }

        // replaces the map click listener set above
        map.setOnMapClickListener(this::toggleMapOverlay);
        // Runs last, once markers and the selectedStop observer exist.
        showTutorial();
    }

    @Override
    public int getPageIndex() {
        return 5;
    }

    /**
     * A back press first hides an open sheet. Otherwise, when more than two entries are on the
     * back stack, it pops back to "tracking_fragment" and leaves that entry in place. Returning
     * false lets the caller handle the press.
     */
    @Override
    public boolean handleBack() {
        if (viewModel.sheetState.getValue() != BottomSheetBehavior.STATE_HIDDEN) {
            viewModel.sheetState.setValue(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        // Fragment transactions are skipped once state is saved, because popping at that point
        // would throw.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            FragmentManager fragmentManager = getParentFragmentManager();
            int backStackCount = fragmentManager.getBackStackEntryCount();
            if (backStackCount > 2) {
                fragmentManager.popBackStack("tracking_fragment", 0);
                return true;
            }
        }
        return false;
    }

    private MapScaleView mapScaleView;
    private View mapContainer;

    public void showStopFragment(long stopId) {
        // stopNameView is a view reference, and a null one means no view is bound, so no
        // transaction is started.
        if (stopNameView == null) { // check if view has been destroyed already
            return;
        }
        Fragment stopFragment = new StopArrivalsFragment();
        Bundle args = new Bundle();
        args.putLong("stop_id", stopId);
        args.putString("parent_tag", "stops_fragment");
        stopFragment.setArguments(args);
        // The route list's container is given the stop name transition name, so it acts as the
        // shared element that the arrivals screen opens from.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            String stopNameTransitionName = stopNameView.getContext().getString(StringIds.stop_name_transition);
            ViewGroup routeListContainer = (ViewGroup) routeList.getParent();
            ViewCompat.setTransitionName(routeListContainer, stopNameTransitionName);
            getParentFragmentManager().beginTransaction()
                    .addSharedElement(routeListContainer, stopNameTransitionName)
                    .replace(ViewIds.fragment_container, stopFragment, "stops_smart_fragment")
                    .addToBackStack("stops_smart_fragment")
                    .commit();
        }
    }

    /**
     * The fragment is the click listener for the map buttons, the details button and the star, and
     * tells them apart by view id.
     */
    @Override
    public void onClick(View v) {
        Stop stopToAdd = viewModel.selectedStop.getValue();
        int viewId = v.getId();
        if (viewId == ViewIds.stop_details_button) {
            if (stopToAdd != null) {
                showStopFragment(stopToAdd.getId());
            }
        } else if (viewId == ViewIds.favorite_button) {
            if (stopToAdd != null) {
                FavStop fav = favStops.get(stopToAdd.getId());
                // A stop counts as being removed from favorites only when it is flagged and also
                // has a record. A flag without a record leads to a new record being saved.
                boolean addToFavorites = !stopToAdd.isFavorite() || fav == null;
                if (addToFavorites) {
                    fav = new FavStop(stopToAdd);
                    CityBusApplication.getCityRepository().saveFavStop(fav);
                    favStops.put(fav.getStopId(), fav);
                } else {
                    CityBusApplication.getCityRepository().removeFavStopById(fav.getId());
                    favStops.remove(fav.getStopId());
                }
                stopToAdd.setFavorite(addToFavorites);
                ((ImageView) v).setImageResource(addToFavorites ? DrawableIds.ic_star : DrawableIds.ic_star_border);
                Toast.makeText(getContext(), addToFavorites ? StringIds.stop_saved : StringIds.stop_deleted, Toast.LENGTH_SHORT).show();
                StopMarkerRenderer markerRenderer = (StopMarkerRenderer) clusterManager.getRenderer();
                // m is null when the renderer has no individual marker for this stop, for example
                // while the stop is inside a cluster. In that case only the data and the star
                // button change.
                Marker m = markerRenderer.getMarker(markerByStopId.get(stopToAdd.getId()));
                if (m != null) {
                    BitmapDescriptor iconToSet = addToFavorites ? favIconMarker :
                            (useStopIcons && stopToAdd.hasHeading()) ? BitmapDescriptorFactory.fromBitmap(
                                    BitmapUtils.drawHeading(normalIconBitmap, fillColor, stopToAdd.getHeading())) : normalIconMarker;
                    m.setIcon(iconToSet);
                    // Favorites sit above normal stops and stay upright; normal stops are flat
                    // like the selected marker.
                    m.setZIndex(addToFavorites ? 0.5f : 0.1f);
                    m.setFlat(!addToFavorites);
                }
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, stopToAdd.getName());
                FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                        .logEvent(addToFavorites ? "stops_save" : "stops_delete", params);
            }
        } else if (viewId == ViewIds.my_location_button) {
            FragmentActivity activity = getActivity();
            // Centring happens only when either location permission is held. Otherwise the tap
            // does nothing.
            if (activity != null && (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                UiUtils.centerOnLocation(activity, map);
            }
        } else if (viewId == ViewIds.zoom_in_button) {
            if (map == null) {
                return;
            }
            map.animateCamera(CameraUpdateFactory.zoomIn());
        } else if (viewId == ViewIds.zoom_out_button) {
            if (map == null) {
                return;
            }
            map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    /**
     * The view model is scoped to this fragment, so the camera, selection, sheet and overlay state
     * outlive view recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        // Shared element and fade transitions are set only when the stops showcase will not run.
        if (activity == null || activity.getShowcaseHelper() == null || !activity.getShowcaseHelper().shouldShowStops()) {
            setSharedElementEnterTransition(new MaterialContainerTransform());
            setEnterTransition(new MaterialElevationScale(true));
            setExitTransition(new MaterialElevationScale(false));
        }
        viewModel = new ViewModelProvider(this).get(StopMapViewModel.class);
        Bundle args = getArguments();
        // A "position" argument starts the camera at that point at zoom 15.
        if (args != null) {
            LatLng position = args.getParcelable("position");
            if (position != null) {
                viewModel.cameraPosition.setValue(CameraPosition.fromLatLngZoom(position, 15));
            }
        }
        List<FavStop> favs = CityBusApplication.getCityRepository().getFavStops();
        favStops = new LongSparseArray<>();
        for (FavStop fav : favs) {
            favStops.put(fav.getStopId(), fav);
        }
        // Read once per fragment instance, so changing the preference applies to new instances.
        useStopIcons = AppPreferences.isShowStopsHeading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state means the fragment is being restored, so the "stop_id" argument has been
        // applied already.
        freshStart = savedInstanceState == null;
        Analytics.logScreen(getContext(), "stops");
        View root = inflater.inflate(LayoutIds.fragment_stops, container, false);
        density = getResources().getDisplayMetrics().density;
        // Example: 1080 px at density 2.625 is about 411 dp, which is below the 640 dp threshold,
        // so the padding logic stays active.
        isWideScreen = getResources().getDisplayMetrics().widthPixels >= density * 640;
        mapContainer = root.findViewById(ViewIds.map_container);
        permissionHint = root.findViewById(ViewIds.my_location_view);
        sheetContent = root.findViewById(ViewIds.sheet_content);

        FragmentManager childFragmentManager = getChildFragmentManager();
        // The child manager restores the map fragment after recreation, so it is looked up by tag
        // first and a second one is never added.
        Fragment mapFragment = childFragmentManager.findFragmentByTag("stops_map_fragment");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            childFragmentManager.beginTransaction().replace(ViewIds.map_container, mapFragment, "stops_map_fragment").commit();
        }
        SupportMapFragment supportMapFragment = (SupportMapFragment) mapFragment;
        // onMapReady runs later, after this method has returned.
        supportMapFragment.getMapAsync(this);

        searchView = root.findViewById(ViewIds.search_text);
        searchView.setOnFocusChangeListener(StopsFragment::setMatchParentWidth);
        root.findViewById(ViewIds.search_button).setOnClickListener(this::toggleSearchFocus);
        ViewGroup searchGroup = (ViewGroup) searchView.getParent();
        searchGroup.getLayoutTransition().enableTransitionType(android.animation.LayoutTransition.CHANGING);
        bindSearchText(searchView);
        observeStopSearch(searchView);

        root.findViewById(ViewIds.my_location_button).setOnClickListener(this);
        root.findViewById(ViewIds.zoom_in_button).setOnClickListener(this);
        root.findViewById(ViewIds.zoom_out_button).setOnClickListener(this);
        mapScaleView = root.findViewById(ViewIds.map_scale);
        stopNameView = root.findViewById(ViewIds.stop_name);
        root.findViewById(ViewIds.stop_details_button).setOnClickListener(this);
        routeList = root.findViewById(ViewIds.route_list);
        setupRouteList(routeList);
        bottomSheet = root.findViewById(ViewIds.bottom_sheet);
        setupBottomSheet();

        topPanel = root.findViewById(ViewIds.top_panel);
        topPanel.addOnLayoutChangeListener(this::onLayoutChanged);

        View swipeCue = root.findViewById(ViewIds.swipe_cue);
        float slideDistance = getResources().getDimension(DimenRes.top_bar_height) + getResources().getDimension(DimenRes.margin);
        // Observing with the view lifecycle ties this observer to the current view, so it is
        // dropped when the view is destroyed.
        viewModel.mapVisible.observe(getViewLifecycleOwner(), mapVisible -> slidePanels(slideDistance, swipeCue, mapVisible));
        // Panels start already shifted when the overlay is hidden, because slidePanels skips the
        // animation until the top panel is laid out. controlsView is set only after onMapReady has
        // run.
        if (!viewModel.mapVisible.getValue()) {
            topPanel.setTranslationX(slideDistance);
            swipeCue.setTranslationX(-slideDistance);
            if (controlsView != null) {
                controlsView.setTranslationX(-slideDistance);
            }
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        // clear disposes the search subscriptions but keeps the container usable for a new view.
        disposables.clear();
        if (map != null) {
            // Removes the markers from this map instance.
            map.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Writes false again while the overlay is hidden, so the mapVisible observers receive the
        // value once more.
        if (!viewModel.mapVisible.getValue()) {
            viewModel.mapVisible.setValue(false);
        }
    }
}
