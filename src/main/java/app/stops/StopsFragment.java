package app.stops;

import P1.e_2;

import R1.b_2;
import R1.n_2;

import S3.h_2;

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

import androidx.core.view.L_2;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.I_2;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.common.BaseFragment;
import app.common.ColorIds;
import app.common.DimenRes;
import app.common.DrawableIds;
import app.common.LayoutIds;
import app.common.MapIconRes;
import app.common.StringIds;
import app.common.ViewIds;

import app.routes.ViewArgs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import l.d_2;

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
 * Map tab that shows every city stop as a clustered marker, a stop search box and a bottom sheet
 * listing the routes of the selected stop. The selected stop, sheet state, camera position and
 * panel visibility live in the view model, so they survive view recreation.
 */
public class StopsFragment extends BaseFragment implements e_2, View.OnClickListener {

    private View bottomSheet;

    private StopMapViewModel viewModel;

    private final W3.a_2 disposables = new W3.a_2();
    /**
     * Cluster item for each stop, keyed by stop id. It is filled once the map is ready and used to
     * find a stop's rendered marker when its favorite state changes.
     */
    private final d_2<StopMarkerRenderer.StopClusterItem> markerByStopId = new d_2<>();
    private final androidx.activity.result.c_2<String[]> permissionLauncher = registerForActivityResult(new b.b_2(), this::onPermissionResult);
    private P1.c_2 map;
    private D3.c_2<StopMarkerRenderer.StopClusterItem> clusterManager;
    private d_2<FavStop> favStops;
    private b_2 favIconMarker;
    private b_2 normalIconMarker;
    private b_2 selectedIconMarker;
    private Bitmap normalIconBitmap;
    private Bitmap selectedIconBitmap;
    private boolean useStopIcons;
    private boolean freshStart;
    /**
     * Set in onDestroyView and never reset, so the stop_id argument is applied only to the first
     * view this instance creates.
     */
    private boolean destroyed;
    private RouteAdapter routeAdapter;
    private int fillColor;

    private AutoCompleteTextView searchView;
    private TextView stopNameView;
    private RecyclerView routeList;
    private View topPanel;
    private View permissionHint;
    private View controlsView;
    private View sheetContent;
    private float density;

    /**
     * Picking a suggestion selects that stop. Errors in this stream are dropped.
     */
    private void observeStopSearch(AutoCompleteTextView editText) {
        h_2<Stop> clickObservable = M3.c_2.a(editText)
                .E(clickEvent -> stopAtPosition(editText, clickEvent))
                .I();
        disposables.c(
                clickObservable.O(stop -> selectStopFromSearch(editText, stop),
                        StopsFragment::ignoreError)
        );
    }

    private void bindSearchText(AutoCompleteTextView editText) {
        // The search runs only for text that passes shouldSearch. Each result list replaces the
        // dropdown adapter, and a failure just closes the dropdown.
        h_2<List<Stop>> searchObservable = M3.e_2.a(editText)
                .i(750, TimeUnit.MILLISECONDS)
                .u(this::shouldSearch)
                .E(CharSequence::toString)
                .F(l4.a_2.a())
                .v(StopsFragment::searchStops)
                .F(V3.a_2.a())
                .I();
        disposables.c(
                searchObservable
                        .O(stops -> showSearchResults(editText, stops),
                                error -> hideSearchResults(editText, error))
        );
    }

    /**
     * Shows only the stop name. Recycled rows are reused, and the text is rewritten on every bind.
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
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            }
            TextView txt = convertView.findViewById(ViewIds.stop_name);
            txt.setText(stops.get(position).getName());
            return convertView;
        }
    }

    private static Stop stopAtPosition(AutoCompleteTextView editText, M3.a_2 itemClickEvent) {
        // The position refers to the adapter set by the most recent showSearchResults call.
        return (Stop) editText.getAdapter().getItem(itemClickEvent.a());
    }

    private void selectStopFromSearch(AutoCompleteTextView editText, Stop stop) {
        viewModel.selectedStop.m(stop);
        UiUtils.hideKeyboard(editText);
    }

    private static void ignoreError(Throwable throwable) {
    }

    private boolean shouldSearch(CharSequence constraint) {
        // Needs at least four characters, and only while the field has focus, so text changes made
        // while the field is unfocused never start a search.
        return constraint.length() > 3 && searchView.isFocused();
    }

    private static h_2<List<Stop>> searchStops(String constraint) {
        return h_2.D(CityBusApplication.getCityRepository().findStops(constraint));
    }

    private void showSearchResults(AutoCompleteTextView editText, List<Stop> results) {
        editText.setAdapter(new StopSearchAdapter(getContext(), LayoutIds.item_stop_search, results));
        String typedText = editText.getText().toString();
        // When the text already equals the first match, for example right after a suggestion was
        // picked, the list stays closed instead of popping up again.
        if (results.size() >= 1 && typedText.equals(results.get(0).getName())) {
            editText.dismissDropDown();
        } else {
            editText.showDropDown();
        }
    }

    private static void hideSearchResults(AutoCompleteTextView editText, Throwable throwable) {
        editText.dismissDropDown();
    }

    private void onPermissionResult(Map<String, Boolean> results) {
        if (results.containsValue(true) && map != null) {
            map.o(true);
        }
    }

    private static void setMatchParentWidth(View view, boolean focused) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Unfocused, the field shrinks to 1 pixel. The CHANGING layout transition enabled in
        // onCreateView animates this width change.
        params.width = focused ? ViewGroup.LayoutParams.MATCH_PARENT : 1;
        view.setLayoutParams(params);
    }

    private void toggleSearchFocus(View v) {
        if (searchView.isFocused()) {
            UiUtils.hideKeyboard(searchView);
            searchView.clearFocus();
        } else {
            searchView.requestFocus();
            UiUtils.showKeyboard(searchView);
        }
    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updateMapPadding();
    }

    private void slidePanels(float distance, View controlsView, Boolean mapVisible) {
        UiUtils.hideKeyboard(searchView);
        searchView.clearFocus();
        // Animations are skipped until the top panel has been measured. The system-bar update
        // below still runs.
        if (topPanel.getWidth() != 0) { // check if laid out
            // With the map shown, every panel goes back to its resting offset of 0. With it
            // hidden, the top panel slides right by distance, the controls slide left and the
            // scale slides down.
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
        // Leaves the window alone while the activity is being recreated or is closing.
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            UiUtils.updateSystemBars(activity.getWindow(), !mapVisible);
        }
    }

    private R1.m_2 selectedMarker;

    private void showStopDetails(int selectedColor, ImageView favButton, Stop stop) {
        if (stop != null) {
            selectedMarker.i(stop.getPosition());
            selectedMarker.k(true);
            if (useStopIcons) {
                b_2 markerIcon = stop.hasHeading() ? R1.c_2.a(
                        BitmapUtils.drawHeading(selectedIconBitmap, selectedColor, stop.getHeading())) : selectedIconMarker;
                selectedMarker.h(markerIcon);
            }
            stopNameView.setText(stop.getName());
            favButton.setImageResource(stop.isFavorite() ? DrawableIds.ic_star : DrawableIds.ic_star_border);
            // Selecting a stop while the sheet is hidden opens it collapsed. Any other sheet state
            // is kept.
            if (viewModel.zoomLevel.e() == BottomSheetBehavior.STATE_HIDDEN) {
                viewModel.zoomLevel.m(BottomSheetBehavior.STATE_COLLAPSED);
            }
            SparseArray<List<Route>> routes = CityBusApplication.getCityRepository().getRoutes(stop.getRouteIds(), null);
            routeAdapter.setRoutes(routes);
            // Posted so the camera moves after the sheet has laid out the new route list, which
            // lets updateMapPadding read the new sheet top.
            routeList.post(() -> moveToStop(stop));
        }
    }

    private boolean onClusterItemClick(StopMarkerRenderer.StopClusterItem item) {
        Stop stop = item.getStop();
        viewModel.selectedStop.m(stop);
        return true;
    }

    private boolean zoomToCluster(P1.c_2 controller, D3.a_2 cluster) {
        LatLngBounds.a_2 builder = LatLngBounds.f();
        Collection<D3.b_2> stops = (Collection<D3.b_2>) cluster.d();
        for (D3.b_2 stop : stops) {
            builder.b(stop.a());
        }
        LatLngBounds bounds = builder.a();
        int maxSize = getResources().getDisplayMetrics().widthPixels;
        // Padding is a tenth of the screen width. On a 1080 px wide screen, the cluster's stops
        // are fitted with 108 px of padding.
        controller.d(P1.b_2.d(bounds, maxSize, getResources().getDisplayMetrics().heightPixels, maxSize / 10));
        return true;
    }

    private void updateMapScale(P1.c_2 controller) {
        mapScaleView.updateCamera(controller.f());
    }

    private void onMapCameraIdle(P1.c_2 controller, boolean scaleVisible) {
        CameraPosition cameraPosition = controller.f();
        if (scaleVisible) {
            mapScaleView.updateCamera(cameraPosition);
        }
        viewModel.cameraPosition.m(cameraPosition);
        clusterManager.a();
    }

    private boolean isStopMarker(R1.m_2 marker) {
        return marker.equals(selectedMarker) || clusterManager.b(marker);
    }

    private void toggleMapOverlay(LatLng latLng) {
        viewModel.mapVisible.m(!viewModel.mapVisible.e());
    }

    private void hideSheet(LatLng latLng) {
        viewModel.zoomLevel.m(BottomSheetBehavior.STATE_HIDDEN);
    }

    private static void moveCameraIfChanged(P1.c_2 controller, CameraPosition cameraPosition) {
        // onMapCameraIdle writes the current position back into the view model, and that
        // re-triggers this observer. Skipping equal positions stops the map from being moved to
        // where it already is, over and over.
        if (cameraPosition != null && !controller.f().equals(cameraPosition)) {
            controller.d(P1.b_2.a(cameraPosition));
        }
    }

    private void moveToStop(Stop stop) {
        updateMapPadding();
        map.d(P1.b_2.b(stop.getPosition()));
    }

    private void onSheetStateChanged(BottomSheetBehavior bottomSheetBehavior, Integer state) {
        // The sheet callback below also writes into zoomLevel, so the state is applied only when
        // it differs. Otherwise the two would keep setting each other.
        if (bottomSheetBehavior.i0() != state) {
            bottomSheetBehavior.E0(state);
        }
        // showStopDetails ignores null, so hiding the selected marker has to happen here, before
        // the selection is cleared.
        if (state == BottomSheetBehavior.STATE_HIDDEN) {
            if (selectedMarker != null) {
                selectedMarker.k(false);
            }
            viewModel.selectedStop.m(null);
        }
    }

    private static void onRouteClick(View view, int position, Route route) {
        if (route != null) {
            Bundle args = ViewArgs.fromView(view);
            args.putLong("route_id", route.getId());
            args.putBoolean("show_neutral_button", true);
            DialogManager.getInstance().showDialog(70, args);
        }
    }

    private void setupBottomSheet() {
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.f0(bottomSheet);
        viewModel.zoomLevel.g(getViewLifecycleOwner(), state -> onSheetStateChanged(bottomSheetBehavior, state));
        bottomSheetBehavior.W(new BottomSheetBehavior.f_2() {

            @Override
            public void b(View bottomSheet, float slideOffset) {
                updateMapPadding();
            }

            @Override
            public void c(View bottomSheet, int newState) {
                // Only resting states are stored, never the transient dragging or settling ones.
                if (newState != BottomSheetBehavior.STATE_DRAGGING && newState != BottomSheetBehavior.STATE_SETTLING) {
                    viewModel.zoomLevel.m(newState);
                }
            }
        });
    }

    private void setupRouteList(RecyclerView recyclerView) {
        recyclerView.setAdapter(routeAdapter = new RouteAdapter(new ArrayList<>(0), StopsFragment::onRouteClick));
        float screenWidth = UiUtils.getScreenWidthDp(getContext());
        screenWidth = Math.min(screenWidth, 520); // maximized width
        // Columns are 56dp wide after 16dp of padding, with the width capped at 520dp. For
        // example, 360dp gives (360 - 16) / 56 = 6 columns, and a 600dp screen is capped to 520,
        // giving 9 columns.
        int columnCount = (int) ((screenWidth - 16) / 56f);
        GridLayoutManager recyclerLayoutManager = new GridLayoutManager(getContext(), columnCount);
        recyclerLayoutManager.d3(new GridLayoutManager.c_2() {
            @Override
            public int f(int position) {
                // Items of view type 1 fill a whole row. All other items take a single cell.
                return routeAdapter.getItemViewType(position) == 1 ? columnCount : 1;
            }
        });
        recyclerView.setLayoutManager(recyclerLayoutManager);
    }

    private boolean isWideScreen;

    private void showTutorial() {
        if (getActivity() == null) {
            return;
        }
        ShowcaseTutorial tutorial = ((MainActivity) getActivity()).getShowcaseHelper();
        if (tutorial.shouldShowStops()) {
            Stop stop = CityBusApplication.getCityRepository().findStop(CityBusApplication.getCurrentCity().getTutorialStopId());
            viewModel.selectedStop.m(stop);
            tutorial.showStopsShowcase((ViewGroup) stopNameView.getParent().getParent(), this);
        }
    }

    private void updateMapPadding() {
        // On wide screens, neither the sheet content nor the map padding follows the sheet.
        if (isWideScreen) {
            return;
        }
        int topPanelTop = topPanel.getTop();
        float smallPadding = density * 8;
        // The content moves only upward (translation ≤ 0), to keep its bottom 8dp above the sheet
        // top, but never above 164dp below the top panel. At density 2, with panel top 0, content
        // bottom 400 and sheet top 300: contentBottom = 416, maxContentTop = max(300, 328) = 328,
        // so the translation is -88.
        float contentBottom = topPanelTop + sheetContent.getBottom() + smallPadding;
        float maxContentTop = Math.max(bottomSheet.getTop(), topPanelTop + density * 164);
        sheetContent.setTranslationY(Math.min(maxContentTop - contentBottom, 0));
        if (map != null) {
            float paddingBottom = topPanel.getHeight() + topPanelTop - bottomSheet.getTop();
            map.u(0, topPanelTop, 0, (int) paddingBottom);
        }
    }

    @Override
    @SuppressLint("ResourceType")
    public void h(final P1.c_2 map) {
        if (getView() == null) {
            // The map callback can arrive after the view has already been destroyed.
            return; // has been removed
        }
        this.map = map;
        updateMapPadding();
        boolean rotateEnabled = AppPreferences.isMapRotationEnabled();
        map.k(R1.l_2.f(getContext(),
                AppPreferences.isMapPoiEnabled() ? MapIconRes.map_style_poi : MapIconRes.map_style_no_poi));
        map.l(AppPreferences.getMapType());
        map.v(AppPreferences.isMapTrafficEnabled());
        map.h().a(rotateEnabled);
        map.h().c(rotateEnabled);
        map.h().d(false);
        map.h().b(false);
        map.j(AppPreferences.getThemeSelection());
        // Rotation controls are placed just below the top bar. Their top margin is the bar height
        // plus 1.5 margins, and their left margin is one margin. controlsView stays null when
        // rotation is off.
        if (rotateEnabled && mapContainer != null) {
            controlsView = mapContainer.findViewById(5);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlsView.getLayoutParams();
            float margin = getContext().getResources().getDimension(DimenRes.margin);
            lp.topMargin = (int) (getResources().getDimension(DimenRes.top_bar_height) + margin * 1.5);
            lp.leftMargin = (int) margin;
            controlsView.setLayoutParams(lp);
        }

        // Asks for permission only when neither location permission is granted. onPermissionResult
        // enables the location layer if either one is granted.
        if (androidx.core.content.a_2.a(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.a_2.a(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.a(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            });
        } else {
            map.o(true);
            permissionHint.setVisibility(View.VISIBLE);
        }

        map.i(P1.b_2.a(viewModel.cameraPosition.e()));
        map.r(this::hideSheet);
        viewModel.cameraPosition.g(getViewLifecycleOwner(), cameraPosition -> moveCameraIfChanged(map, cameraPosition));

        int markerSize = AppPreferences.getStopSize();
        fillColor = androidx.core.content.a_2.c(getContext(), ColorIds.marker_normal);
        int selectedColor = androidx.core.content.a_2.c(getContext(), ColorIds.marker_selected);
        LayerDrawable markerDrawable = (LayerDrawable) d.a_2.b(getContext(), DrawableIds.stop_marker).mutate();
        GradientDrawable ring = (GradientDrawable) markerDrawable.findDrawableByLayerId(ViewIds.marker_fill);
        // The drawable is mutated and recolored twice. The selected bitmap must be rendered before
        // the ring switches to the normal fill color.
        ring.setColor(selectedColor);
        // The selected icon is 4dp larger than the normal one. For example, markerSize 10 at
        // density 2 gives 28 px against 20 px.
        selectedIconBitmap = UiUtils.toBitmap(markerDrawable, (int) (density * (markerSize + 4)), (int) (density * (markerSize + 4)));
        selectedIconMarker = R1.c_2.a(selectedIconBitmap);
        ring.setColor(fillColor);
        normalIconBitmap = UiUtils.toBitmap(markerDrawable, (int) (density * markerSize), (int) (density * markerSize));
        normalIconMarker = R1.c_2.a(normalIconBitmap);
        Drawable favIcon = d.a_2.b(getContext(), DrawableIds.ic_star);
        androidx.core.graphics.drawable.a_2.n(favIcon, selectedColor);
        favIconMarker = UiUtils.toBitmapDescriptor(favIcon, markerSize + 7, markerSize + 7);

        clusterManager = new D3.c_2<>(getContext(), map);
        StopMarkerRenderer renderer = new StopMarkerRenderer(getContext(), map, clusterManager, normalIconBitmap, normalIconMarker, favIconMarker);
        renderer.J(6);
        clusterManager.n(renderer);

        // Created once at (0, 0). showStopDetails moves it to each selected stop.
        selectedMarker = map.b(new n_2().G(new LatLng(0, 0))
                .C(selectedIconMarker).g(0.5f, 0.5f).M(1f).K(false).m(true));
        ImageView favorite = getView().findViewById(ViewIds.favorite_button);
        favorite.setOnClickListener(this);
        viewModel.selectedStop.g(getViewLifecycleOwner(), stop -> showStopDetails(selectedColor, favorite, stop));

        Bundle args = getArguments();
        // Applied only on a first creation, with no saved state, so a restored or recreated view
        // does not reselect the argument stop.
        if (freshStart && !destroyed && args != null) {
            long stopId = args.getLong("stop_id");
            // A missing stop_id reads as 0 and is skipped.
            if (stopId > 0) {
                Stop stopToShow = CityBusApplication.getCityRepository().getStop(stopId);
                viewModel.selectedStop.m(stopToShow);
                viewModel.zoomLevel.m(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        clusterManager.m(this::onClusterItemClick);
        clusterManager.l(cluster -> zoomToCluster(map, cluster));
        boolean scaleEnabled = AppPreferences.isMapScaleEnabled();
        if (scaleEnabled) {
            mapScaleView.updateCamera(map.f());
            map.q(() -> updateMapScale(map));
        }
        map.p(() -> onMapCameraIdle(map, scaleEnabled));
        map.s(this::isStopMarker);

        for (Stop stop : CityBusApplication.getCityRepository().getStops()) {
            // The favorite flag comes from the favorites loaded in onCreate, keyed by stop id.
            stop.setFavorite(favStops.j(stop.getId()) >= 0);
            StopMarkerRenderer.StopClusterItem item = new StopMarkerRenderer.StopClusterItem(stop);
            markerByStopId.m(stop.getId(), item);
            clusterManager.e(item);
        }

        // replaces the map click listener set above
        map.r(this::toggleMapOverlay);
        showTutorial();
    }

    @Override
    public int getTabIndex() {
        return 5;
    }

    @Override
    public boolean handleBackPressed() {
        // The first back press only hides the sheet, and it is consumed.
        if (viewModel.zoomLevel.e() != BottomSheetBehavior.STATE_HIDDEN) {
            viewModel.zoomLevel.m(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        if (isAdded() && !getParentFragmentManager().J0()) {
            androidx.fragment.app.m_2 fragmentManager = getParentFragmentManager();
            int backStackCount = fragmentManager.l0();
            // Only when more than two entries are on the back stack.
            if (backStackCount > 2) {
                fragmentManager.Y0("tracking_fragment", 0);
                return true;
            }
        }
        return false;
    }

    private MapScaleView mapScaleView;
    private View mapContainer;

    public void showStopFragment(long stopId) {
        if (stopNameView == null) { // check if view has been destroyed already
            return;
        }
        Fragment stopFragment = new StopArrivalsFragment();
        Bundle args = new Bundle();
        args.putLong("stop_id", stopId);
        args.putString("parent_tag", "stops_fragment");
        stopFragment.setArguments(args);
        if (isAdded() && !getParentFragmentManager().J0()) {
            String stopNameTransitionName = stopNameView.getContext().getString(StringIds.stop_name_transition);
            ViewGroup routeListContainer = (ViewGroup) routeList.getParent();
            // The route list container takes the stop name transition name, so it serves as the
            // shared element of the arrivals screen.
            L_2.N0(routeListContainer, stopNameTransitionName);
            getParentFragmentManager().m()
                    .g(routeListContainer, stopNameTransitionName)
                    .s(ViewIds.fragment_container, stopFragment, "stops_smart_fragment")
                    .h("stops_smart_fragment")
                    .j();
        }
    }

    @Override
    public void onClick(View v) {
        Stop stopToAdd = viewModel.selectedStop.e();
        int viewId = v.getId();
        if (viewId == ViewIds.stop_details_button) {
            if (stopToAdd != null) {
                showStopFragment(stopToAdd.getId());
            }
        } else if (viewId == ViewIds.favorite_button) {
            if (stopToAdd != null) {
                FavStop fav = favStops.h(stopToAdd.getId());
                // A stop flagged as favorite but with no stored record is added again rather than
                // deleted.
                boolean addToFavorites = !stopToAdd.isFavorite() || fav == null;
                if (addToFavorites) {
                    fav = new FavStop(stopToAdd);
                    CityBusApplication.getCityRepository().addFavStop(fav);
                    favStops.m(fav.getStopId(), fav);
                } else {
                    CityBusApplication.getCityRepository().deleteFavStop(fav.getId());
                    favStops.n(fav.getStopId());
                }
                stopToAdd.setFavorite(addToFavorites);
                ((ImageView) v).setImageResource(addToFavorites ? DrawableIds.ic_star : DrawableIds.ic_star_border);
                Toast.makeText(getContext(), addToFavorites ? StringIds.stop_saved : StringIds.stop_deleted, Toast.LENGTH_SHORT).show();
                StopMarkerRenderer markerRenderer = (StopMarkerRenderer) clusterManager.k();
                R1.m_2 m = markerRenderer.C(markerByStopId.h(stopToAdd.getId()));
                if (m != null) {
                    b_2 iconToSet = addToFavorites ? favIconMarker :
                            (useStopIcons && stopToAdd.hasHeading()) ? R1.c_2.a(
                                    BitmapUtils.drawHeading(normalIconBitmap, fillColor, stopToAdd.getHeading())) : normalIconMarker;
                    m.h(iconToSet);
                    m.l(addToFavorites ? 0.5f : 0.1f);
                    m.g(!addToFavorites);
                }
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, stopToAdd.getName());
                FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                        .a(addToFavorites ? "stops_save" : "stops_delete", params);
            }
        } else if (viewId == ViewIds.my_location_button) {
            androidx.fragment.app.e_2 activity = getActivity();
            if (activity != null && (androidx.core.content.a_2.a(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || androidx.core.content.a_2.a(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                UiUtils.moveToMyLocation(activity, map);
            }
        } else if (viewId == ViewIds.zoom_in_button) {
            if (map == null) {
                return;
            }
            map.d(P1.b_2.f());
        } else if (viewId == ViewIds.zoom_out_button) {
            if (map == null) {
                return;
            }
            map.d(P1.b_2.g());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        // Screen transitions are left out while the stops tutorial is due to show.
        if (activity == null || activity.getShowcaseHelper() == null || !activity.getShowcaseHelper().shouldShowStops()) {
            setSharedElementEnterTransition(new x2.j_2());
            setEnterTransition(new x2.k_2(true));
            setExitTransition(new x2.k_2(false));
        }
        viewModel = new I_2(this).a(StopMapViewModel.class);
        Bundle args = getArguments();
        if (args != null) {
            LatLng position = args.getParcelable("position");
            if (position != null) {
                // A position argument opens the camera at zoom 15.
                viewModel.cameraPosition.m(CameraPosition.g(position, 15));
            }
        }
        List<FavStop> favs = CityBusApplication.getCityRepository().getFavStops();
        favStops = new d_2<>();
        for (FavStop fav : favs) {
            favStops.m(fav.getStopId(), fav);
        }
        useStopIcons = AppPreferences.isShowStopsHeading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        freshStart = savedInstanceState == null;
        Analytics.logScreen(getContext(), "stops");
        View root = inflater.inflate(LayoutIds.fragment_stops, container, false);
        density = getResources().getDisplayMetrics().density;
        // 640dp or wider counts as wide. At density 2, that is 1280 px or more.
        isWideScreen = getResources().getDisplayMetrics().widthPixels >= density * 640;
        mapContainer = root.findViewById(ViewIds.map_container);
        permissionHint = root.findViewById(ViewIds.my_location_view);
        sheetContent = root.findViewById(ViewIds.sheet_content);

        androidx.fragment.app.m_2 childFragmentManager = getChildFragmentManager();
        // Reuses the map fragment kept by the child manager across recreation, so a second one is
        // never added.
        Fragment mapFragment = childFragmentManager.h0("stops_map_fragment");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.j();
            childFragmentManager.m().s(ViewIds.map_container, mapFragment, "stops_map_fragment").j();
        }
        SupportMapFragment supportMapFragment = (SupportMapFragment) mapFragment;
        supportMapFragment.i(this);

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
        viewModel.mapVisible.g(getViewLifecycleOwner(), mapVisible -> slidePanels(slideDistance, swipeCue, mapVisible));
        // Applies the hidden-map offsets without animation, matching what slidePanels would
        // animate to.
        if (!viewModel.mapVisible.e()) {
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
        // Ends the search subscriptions along with the view they reference.
        disposables.d();
        if (map != null) {
            map.e();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting false again makes the observer rerun slidePanels on every start, which reapplies
        // the system-bar state.
        if (!viewModel.mapVisible.e()) {
            viewModel.mapVisible.m(false);
        }
    }
}
