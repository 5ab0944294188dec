/*
 * Lets the user choose an origin and a destination on a map or through typed search, then opens a
 * results screen for the pair. Each text input feeds a debounced Rx pipeline that merges local
 * route and stop matches with Places autocomplete predictions. Picking a suggestion, tapping the
 * map or a stop marker, or dragging an endpoint writes into the view model's position and text
 * LiveData, whose observers move the start and end markers and their radius circles. onCreateView
 * builds the inputs and requests the map. onMapReady then configures the map, draws favourite
 * stops and wires camera-idle events to a stop loader that runs above zoom 15. Every subscription
 * goes into one CompositeDisposable, which onDestroyView clears together with the map overlays.
 */
package app.search;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.Observable;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.transition.MaterialElevationScale;
import com.jakewharton.rxbinding2.widget.AdapterViewItemClickEvent;
import com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import common.BaseFragment;
import common.ColorIds;
import common.DrawableIds;
import common.LayoutIds;
import common.MapIconRes;
import common.StringIds;
import common.ViewIds;

import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.SearchItem;
import ua.in.citybus.model.Stop;
import ua.in.citybus.views.MapScaleView;

import ads.AppPreferences;
import ads.Analytics;
import ads.BitmapUtils;
import ads.CityRepository;
import ads.UiUtils;

/**
 * onClick dispatches every button of the layout by view id; ids it does not list are ignored.
 * onDismiss re-applies the radius to the endpoint circles.
 */
public class SearchFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, DialogInterface.OnDismissListener {

    private static final String SEARCH_LIST_FRAGMENT_TAG = "routes_search_list_fragment";
    private static final String SEARCH_DIALOG_TAG = "search_config_dialog";
    private static final String SEARCH_MAP_FRAGMENT_TAG = "search_map_fragment";
    /**
     * The same keys are used for two things: onMapReady reads incoming positions with them, and
     * openRoutesList writes both positions and both texts with them into SearchResultsFragment's
     * arguments.
     */
    private static final String ARG_POSITION_A = "position_a";
    private static final String ARG_POSITION_B = "position_b";
    private static final String ARG_ADDRESS_A = "address_a";
    private static final String ARG_ADDRESS_B = "address_b";
    /**
     * Request code handed to setTargetFragment for the route filter dialog.
     */
    private static final int REQUEST_SEARCH_CONFIG = 1;

    /**
     * Suggestion kinds. mapSearchItems copies SearchItem.getType() straight into the suggestion,
     * so a repository type that matches none of these values is drawn with the generic search
     * icon.
     */
    private static final int TYPE_ROUTE = 1;
    private static final int TYPE_STOP = 3;
    private static final int TYPE_PLACE = 4;
    private static final int TYPE_QUERY = 5;

    /**
     * One row of the suggestion dropdown. latLng and placeId are left mutable because a Places
     * prediction arrives without coordinates; withPlaceLatLng fills them in after the details
     * fetch.
     */
    private static class SearchSuggestion {
        final int type;
        final String name;
        final String address;
        LatLng latLng;
        String placeId;

        /**
         * Builds the "search addresses" row. mapStopItems passes the typed filter as address, and
         * toString returns address for this type. AutoCompleteTextView writes an item's toString
         * into the field when the item is picked, so picking this row leaves the typed text in
         * place instead of the label.
         */
        SearchSuggestion(String name, String address) {
            type = TYPE_QUERY;
            this.name = name;
            this.address = address;
        }

        @Override
        public String toString() {
            return type == TYPE_QUERY ? address : name;
        }

        /**
         * Builds a local route or stop row. Its coordinates are known up front, so placeId stays
         * null and fetchPlaceDetails passes the row through unchanged.
         */
        SearchSuggestion(String name, String address, LatLng latLng, int type) {
            this.type = type;
            this.name = name;
            this.address = address;
            this.latLng = latLng;
        }

        /**
         * Builds a Places prediction row. latLng stays null until fetchPlaceDetails resolves
         * placeId.
         */
        SearchSuggestion(String placeId, String name, String address) {
            type = TYPE_PLACE;
            this.placeId = placeId;
            this.name = name;
            this.address = address;
        }
    }

    /**
     * Renders suggestions with a title, an optional subtitle and an icon chosen by type. It keeps
     * its own reference to the list passed in, and getView reads rows from that list by position.
     */
    private static class SuggestionAdapter extends ArrayAdapter<SearchSuggestion> {

        private final Context context;
        private final int layoutRes;
        private final List<SearchSuggestion> items;

        SuggestionAdapter(Context context, int layoutRes, List<SearchSuggestion> items) {
            super(context, layoutRes, items);
            this.context = context;
            this.layoutRes = layoutRes;
            this.items = items;
        }

        /**
         * Reuses convertView when the list recycles a row, so each branch below must set title,
         * subtitle and icon explicitly. Otherwise a recycled row would show the previous item's
         * values.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(ViewIds.titleText);
            TextView subtitle = (TextView) convertView.findViewById(ViewIds.subtitleText);
            ImageView icon = (ImageView) convertView.findViewById(ViewIds.iconImage);
            SearchSuggestion item = items.get(position);
            title.setText(item.name);
            // The query row's title is disabled so it renders in the disabled text colour and
            // stands apart from real results.
            title.setEnabled(item.type != TYPE_QUERY);
            // The subtitle is hidden for query rows because their address holds the raw typed
            // filter, which the title row already stands for.
            boolean showAddress = !TextUtils.isEmpty(item.address) && item.type != TYPE_QUERY;
            subtitle.setText(showAddress ? item.address : "");
            subtitle.setVisibility(showAddress ? View.VISIBLE : View.GONE);
            int iconRes;
            switch (item.type) {
                case TYPE_PLACE:
                    iconRes = DrawableIds.placeIcon;
                    break;
                case TYPE_STOP:
                    iconRes = DrawableIds.stopIcon;
                    break;
                case TYPE_ROUTE:
                    iconRes = DrawableIds.routeIcon;
                    break;
                // The query row returns early because it sets a tinted drawable directly rather
                // than a resource id.
                case TYPE_QUERY:
                    Drawable queryIcon = AppCompatResources.getDrawable(context, DrawableIds.locationIcon);
                    queryIcon.setTint(ContextCompat.getColor(context, ColorIds.mutedColor));
                    icon.setImageDrawable(queryIcon);
                    return convertView;
                default:
                    iconRes = DrawableIds.searchIcon;
            }
            icon.setImageResource(iconRes);
            return convertView;
        }
    }

    /**
     * Holds one endpoint's draggable marker and its search-radius circle. Both are added lazily by
     * show and removed by clear. radius starts from the saved preference, and onZoomLevelChanged
     * overwrites it with each quota value.
     */
    private static class PointMarker {
        int radius = AppPreferences.getSearchRadius();
        int colorRes;
        BitmapDescriptor icon;
        Marker marker;
        Circle circle;

        PointMarker(int colorRes) {
            this.colorRes = colorRes;
        }

        /**
         * Nulling the fields after removal makes the next show add a fresh marker and circle,
         * which matters after onDestroyView when a new map instance arrives.
         */
        public void clear() {
            if (marker != null) {
                marker.remove();
                marker = null;
            }
            if (circle != null) {
                circle.remove();
                circle = null;
            }
        }

        void updateRadius(GoogleMap map) {
            if (circle != null) {
                circle.setRadius(radius);
                // the circle is shown only above a zoom level that grows as the radius shrinks
                double zoomLimit = 14.2 - Math.log((float) radius / 100) / Math.log(2);
                // For example, radius 400 gives 14.2 - log2(4) = 12.2, so the circle shows at zoom
                // 13. Radius 50 gives 15.2. Radius 0 makes the log negative infinity and the limit
                // positive infinity, so the circle never shows.
                float zoomLevel = map.getCameraPosition().zoom;
                circle.setVisible(zoomLevel > zoomLimit);
            }
        }

        /**
         * Does nothing if any argument is null. icon is read only when the marker is first added,
         * which is why onMapReady assigns both endpoint icons before it registers the position
         * observers.
         */
        void show(LatLng point, GoogleMap map, Context context) {
            if (point != null && map != null && context != null) {
                if (marker == null) {
                    marker = map.addMarker(new MarkerOptions()
                            .position(point).draggable(true)
                            .anchor(0.5F, 0.5F).icon(icon)
                            .zIndex(1.0F));
                } else {
                    marker.setPosition(point);
                }
                if (circle == null) {
                    int circleColor = ContextCompat.getColor(context, colorRes);
                    // The fill uses the stroke colour at alpha 64 of 255, roughly a quarter
                    // opacity, so the map stays readable under the circle.
                    int fillColor = ColorUtils.setAlphaComponent(circleColor, 64);
                    circle = map.addCircle(new CircleOptions()
                            .center(point).radius(radius)
                            .strokeWidth(0.0F).strokeColor(circleColor).fillColor(fillColor));
                } else {
                    circle.setCenter(point);
                }
                // Also re-applies visibility, which brings the circle back after onMarkerDragStart
                // hid it.
                updateRadius(map);
            }
        }

        /**
         * Called with each quota value, which becomes the new circle radius, and then re-checks
         * the zoom threshold.
         */
        void setZoomAndRefresh(int radius, GoogleMap map) {
            this.radius = radius;
            updateRadius(map);
        }
    }

    private final PointMarker startMarker = new PointMarker(ColorIds.startPointColor);
    private final PointMarker endMarker = new PointMarker(ColorIds.endPointColor);
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Stop id to marker for both favourites (zIndex 1) and stops loaded by camera (zIndex 0). The
     * zIndex is how resetMarkerSelection tells them apart.
     */
    private final LongSparseArray<Marker> stopMarkers = new LongSparseArray<>();
    private GoogleMap map;
    private MapScaleView scaleView;
    private PlacesClient placesClient;
    /**
     * Read once in onCreate, so a preference change only applies to markers created by a later
     * fragment instance.
     */
    private boolean preferStopMarkers;
    private PlaceSearchViewModel viewModel;
    /**
     * City bounds used as the location restriction of every autocomplete request.
     */
    private RectangularBounds searchBounds;
    /**
     * Launchers are registered in field initializers, that is during construction, because the
     * Activity Result API requires registration before the fragment is created.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    (results) -> onPermissionResult(results));
    /**
     * Used by the find-me button. Its result is discarded, so after granting permission the user
     * taps again to get a location.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    (results -> ignorePermissionResult(results)));
    /**
     * Shown only when onMapReady finds a location permission already granted.
     */
    private View locationHint;

    private static void ignorePermissionResult(Map<String, Boolean> result) {
        // required for launcher
    }

    private void onPermissionResult(Map<String, Boolean> result) {
        // Either granted permission is enough. If the map is not ready yet, onMapReady checks the
        // permissions itself when it arrives.
        if (result.containsValue(true) && map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(PlaceSearchViewModel.class);
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.getShowcaseHelper() == null
                || !activity.getShowcaseHelper().shouldShowSearchStart()) {
            setEnterTransition(new MaterialElevationScale(true));
            setExitTransition(new MaterialElevationScale(false));
        }
        // City bounds and the heading preference are captured once per fragment instance.
        searchBounds = CityBusApplication.getCurrentCity().getBounds();
        preferStopMarkers = AppPreferences.isShowStopsHeading();
    }

    @Override
    public int getPageIndex() {
        return 3;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.searchLayout, container, false);
        Analytics.logScreen(getContext(), "search");
        FragmentManager fragmentManager = getChildFragmentManager();
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        fragmentManager.beginTransaction().replace(ViewIds.mapContainer, mapFragment, SEARCH_MAP_FRAGMENT_TAG).commit();
        mapFragment.getMapAsync(this);

        AutoCompleteTextView fromText = view.findViewById(ViewIds.originInput);
        AutoCompleteTextView toText = view.findViewById(ViewIds.destinationInput);

        // Places is initialized with the application instance and the API key string resource
        // before the client is created, because createClient needs an initialized Places.
        Places.initialize(CityBusApplication.getInstance(), getString(StringIds.placesApiKey));
        placesClient = Places.createClient(getContext());
        setupTextWatcher(fromText);
        setupTextWatcher(toText);
        setupSelectionListener(fromText);
        setupSelectionListener(toText);

        View deleteFrom = view.findViewById(ViewIds.clearOriginButton);
        View deleteTo = view.findViewById(ViewIds.clearDestinationButton);
        View centerFrom = view.findViewById(ViewIds.centerOriginButton);
        View centerTo = view.findViewById(ViewIds.centerDestinationButton);
        deleteFrom.setOnClickListener(this);
        deleteTo.setOnClickListener(this);
        centerFrom.setOnClickListener(this);
        centerTo.setOnClickListener(this);
        // Each child of the quick button row shares this click listener, so its id must be one
        // that onClick handles.
        ViewGroup quickButtons = view.findViewById(ViewIds.quickButtons);
        for (int i = 0; i < quickButtons.getChildCount(); i++) {
            quickButtons.getChildAt(i).setOnClickListener(this);
        }
        locationHint = view.findViewById(ViewIds.locationHintView);
        view.findViewById(ViewIds.zoomInButton).setOnClickListener(this);
        view.findViewById(ViewIds.zoomOutButton).setOnClickListener(this);
        view.findViewById(ViewIds.locationButton).setOnClickListener(this);
        scaleView = view.findViewById(ViewIds.mapScaleView);

        // Text from the view model is pushed into each field only when it differs. The resulting
        // textChanges emission then fails shouldFilter, because the field now equals the stored
        // text, so no suggestion lookup runs.
        viewModel.originText.observe(getViewLifecycleOwner(), s -> setTextIfChanged(fromText, s));
        viewModel.destinationText.observe(getViewLifecycleOwner(), s -> updateTextIfChanged(toText, s));
        return view;
    }

    /**
     * Both positions are required; with either one missing only a hint toast appears. The
     * transaction is skipped once state is saved, because committing then would throw, and it is
     * added to the back stack so Back returns to this screen.
     */
    public void openRoutesList() {
        LatLng a = viewModel.originPosition.getValue();
        LatLng b = viewModel.destinationPosition.getValue();
        if (a == null || b == null) {
            UiUtils.showToast(getContext(), getString(StringIds.selectPointsHint), Toast.LENGTH_SHORT);
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable(ARG_POSITION_A, a);
        args.putParcelable(ARG_POSITION_B, b);
        args.putString(ARG_ADDRESS_A, viewModel.originText.getValue());
        args.putString(ARG_ADDRESS_B, viewModel.destinationText.getValue());
        Fragment fragment = new SearchResultsFragment();
        fragment.setArguments(args);
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            getParentFragmentManager().beginTransaction().replace(ViewIds.resultsContainer, fragment, SEARCH_LIST_FRAGMENT_TAG)
                    .addToBackStack(SEARCH_LIST_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onClick(View view) {
        // centerOnPoint and setPoint use 0 for the origin and 1 for the destination.
        int id = view.getId();
        if (id == ViewIds.centerOriginButton) {
            centerOnPoint(0);
        } else if (id == ViewIds.centerDestinationButton) {
            centerOnPoint(1);
        } else if (id == ViewIds.clearOriginButton) {
            // Setting the position to null makes onStartPointChanged remove the marker and circle.
            viewModel.originText.setValue("");
            viewModel.originPosition.setValue(null);
        } else if (id == ViewIds.clearDestinationButton) {
            viewModel.destinationText.setValue("");
            viewModel.destinationPosition.setValue(null);
        } else if (id == ViewIds.clearAllButton) {
            viewModel.originText.setValue("");
            viewModel.destinationText.setValue("");
            viewModel.originPosition.setValue(null);
            viewModel.destinationPosition.setValue(null);
        } else if (id == ViewIds.findMeButton) {
            // With neither permission granted it only asks for them. Otherwise it takes the last
            // known location, which onLocationResult places into the first empty endpoint.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION});
            } else {
                // The listener is bound to the activity, so the Tasks API drops it when the
                // activity stops.
                LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation().addOnCompleteListener(getActivity(), task -> onLocationResult(task));
            }
        } else if (id == ViewIds.swapButton) {
            swapPoints();
        } else if (id == ViewIds.openRoutesButton) {
            openRoutesList();
        } else if (id == ViewIds.routeFilterButton) {
            Bundle arguments = dialogs.BaseFragment.createArgs(view);
            RouteFilterDialog dialog = new RouteFilterDialog();
            dialog.setTargetFragment(this, REQUEST_SEARCH_CONFIG);
            dialog.setArguments(arguments);
            if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                dialog.show(getParentFragmentManager(), SEARCH_DIALOG_TAG);
            }
        } else if (id == ViewIds.locationButton) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Without either location permission this button does nothing.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                UiUtils.centerOnLocation(activity, map);
            }
        } else if (id == ViewIds.zoomInButton) {
            if (map != null) {
                map.animateCamera(CameraUpdateFactory.zoomIn());
            }
        } else if (id == ViewIds.zoomOutButton) {
            if (map != null) {
                map.animateCamera(CameraUpdateFactory.zoomOut());
            }
        }
    }

    @Override
    public void onDestroyView() {
        startMarker.clear();
        endMarker.clear();
        disposables.clear();
        if (map != null) {
            map.clear();
        }
        stopMarkers.clear();
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (startMarker.circle != null) {
            startMarker.updateRadius(map);
        }
        if (endMarker.circle != null) {
            endMarker.updateRadius(map);
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        if (getView() == null) {
            return;
        }
        this.map = map;
        // Top padding of 20 dp converted to pixels, for example 60 px at density 3.
        map.setPadding(0, (int) (20 * UiUtils.getDensity(getContext())), 0, 0);
        boolean isPoiEnabled = AppPreferences.isMapPoiEnabled();
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), isPoiEnabled ? MapIconRes.map_style_poi : MapIconRes.map_style_plain));
        map.setMapType(AppPreferences.getMapType());
        map.setTrafficEnabled(AppPreferences.isMapTrafficEnabled());
        map.getUiSettings().setCompassEnabled(AppPreferences.isMapRotationEnabled());
        map.getUiSettings().setRotateGesturesEnabled(AppPreferences.isMapRotationEnabled());
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setMapColorScheme(AppPreferences.getThemeSelection());
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            locationHint.setVisibility(View.VISIBLE);
        } else {
            permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION});
        }
        // LiveData delivers its current value immediately to a new observer, so a stored quota is
        // applied to the radius at once.
        viewModel.quota.observe(getViewLifecycleOwner(), (quota) -> onZoomLevelChanged(map, quota));
        CameraPosition cameraValue = viewModel.cameraPosition.getValue();
        // The view-model camera wins over the saved preference. Because moveCamera is immediate,
        // the observer added next receives a value equal to the current camera and onCameraChanged
        // does not animate.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraValue == null ?
                AppPreferences.getSavedCameraPosition() : cameraValue));
        viewModel.cameraPosition.observe(getViewLifecycleOwner(), (position) -> onCameraChanged(map, position));

        // Stop marker bitmaps are iconSize dp converted to pixels. stopBitmap is kept because
        // showStopMarkers draws heading variants from it.
        int iconSize = AppPreferences.getStopSize();
        float density = getResources().getDisplayMetrics().density;
        int markerColor = ContextCompat.getColor(getContext(), ColorIds.markerColor);
        int labelColor = ContextCompat.getColor(getContext(), ColorIds.iconColor);
        // mutate gives this code its own copy, so setColor does not recolour the same drawable
        // wherever else it is loaded.
        LayerDrawable layerDrawable = (LayerDrawable) AppCompatResources.getDrawable(getContext(), DrawableIds.markerDrawable).mutate();
        GradientDrawable backgroundDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(ViewIds.backgroundLayer);
        backgroundDrawable.setColor(markerColor);
        final Bitmap stopBitmap = UiUtils.toBitmap(layerDrawable, (int) (iconSize * density), (int) (iconSize * density));
        final BitmapDescriptor stopIcon = BitmapDescriptorFactory.fromBitmap(stopBitmap);
        Drawable pointDrawable = AppCompatResources.getDrawable(getContext(), DrawableIds.pointIcon);
        DrawableCompat.setTint(pointDrawable, labelColor);
        final BitmapDescriptor pointIcon = UiUtils.toMarkerIcon(pointDrawable, iconSize + 7, iconSize + 7);

        final BitmapUtils bitmapUtils = new BitmapUtils(getContext());
        bitmapUtils.setStyle(1);
        startMarker.icon = BitmapDescriptorFactory.fromBitmap(bitmapUtils.makeIcon(getString(StringIds.startLabel)));
        bitmapUtils.setStyle(2);
        endMarker.icon = BitmapDescriptorFactory.fromBitmap(bitmapUtils.makeIcon(getString(StringIds.endLabel)));

        List<FavStop> favStops = CityBusApplication.getCityRepository().getFavStops();
        ArrayList<Long> stopIds = new ArrayList<>(favStops.size());
        for (FavStop favStop : favStops) {
            stopIds.add(favStop.getStopId());
        }
        List<Stop> stops = CityBusApplication.getCityRepository().getSortedStops(stopIds);
        for (Stop stop : stops) {
            // Favourite stops get 1.0F for zIndex, while stops loaded later get 0.0F.
            // resetMarkerSelection only touches markers whose getZIndex() is below 1.0F. Storing
            // favourites in stopMarkers by id makes showStopMarkers reuse them instead of adding a
            // second marker.
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(stop.getLatLng())
                    .icon(pointIcon)
                    .zIndex(1.0F)
                    .anchor(0.5F, 0.5F));
            stopMarkers.put(stop.getId(), marker);
        }

        // Registered after both endpoint icons are assigned, since the first show reads icon when
        // it adds a marker.
        viewModel.originPosition.observe(getViewLifecycleOwner(), (position) -> onStartPointChanged(map, position));
        viewModel.destinationPosition.observe(getViewLifecycleOwner(), (position) -> onEndPointChanged(map, position));

        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(final Marker marker) {
                // do nothing
            }

            @Override
            public void onMarkerDragStart(final Marker marker) {
                // hide dragged circle
                PointMarker pointMarker = marker.equals(startMarker.marker) ? startMarker : endMarker;
                if (pointMarker.circle != null) {
                    pointMarker.circle.setVisible(false);
                }
            }

            @Override
            public void onMarkerDragEnd(final Marker marker) {
                // Only the endpoint markers are draggable, so any marker that is not the start is
                // the end. A null summary makes setPoint ask the view model for the address text,
                // and the position update re-shows the hidden circle through show.
                setPoint(marker.equals(startMarker.marker) ? 0 : 1, marker.getPosition(), null);
            }
        });

        // Subscribing runs saveCameraOnIdle on the main thread, which installs the camera idle
        // listener. The stream never completes. A second subscriber would replace the listener, so
        // only stopsLoading subscribes.
        Observable<LatLngBounds> cameraChanges = Observable.<LatLngBounds>create(emitter -> saveCameraOnIdle(map, emitter))
                .subscribeOn(AndroidSchedulers.mainThread());
        // With the scale enabled, the scale view follows each emitted camera change and the
        // callback passed to setOnCameraMoveListener. It is set once now for the starting camera.
        if (AppPreferences.isMapScaleEnabled()) {
            cameraChanges = cameraChanges.doOnNext((visibleBounds) -> fitScaleView(map, visibleBounds));
            map.setOnCameraMoveListener(() -> refreshScale(map));
            scaleView.updateCamera(map.getCameraPosition());
        }
        // Three idle events 200 ms apart yield one load 500 ms after the last one. debounce emits
        // on the computation scheduler, so the stream returns to main before shouldLoadStops reads
        // the camera and hides markers. The repository query runs on computation, and markers are
        // added back on main.
        Observable<List<Stop>> stopsLoading = cameraChanges
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(visibleBounds -> shouldLoadStops(map, visibleBounds))
                .observeOn(Schedulers.computation())
                .map(visibleBounds -> loadStopsInBounds(visibleBounds))
                .observeOn(AndroidSchedulers.mainThread());
        disposables.add(stopsLoading.subscribe(loadedStops -> showStopMarkers(stopBitmap, markerColor, stopIcon, map, loadedStops),
                error -> ignoreError(error)));

        // A map tap fills the first empty endpoint. Once both are set, taps are ignored.
        map.setOnMapClickListener(this::setPointFromLocation);
        map.setOnMarkerClickListener(marker -> onMarkerClick(map, marker));
        // Called before the arguments are read, so positions passed in arguments replace the
        // tutorial's points.
        showDefaultRoute();
        Bundle args = getArguments();
        if (args != null) {
            LatLng a = args.getParcelable(ARG_POSITION_A);
            LatLng b = args.getParcelable(ARG_POSITION_B);
            if (a != null) {
                setPoint(0, a, null);
            }
            if (b != null) {
                setPoint(1, b, null);
            }
            // With both points given, the camera fits both with 100 px padding, after the
            // animations each setPoint started.
            if (a != null && b != null) {
                LatLngBounds bounds = LatLngBounds.builder().include(a).include(b).build();
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }
        }
    }

    private static void ignoreError(Throwable error) {
        // errors while loading stops are ignored
    }

    /**
     * getLastLocation can succeed with a null result when no recent fix exists; that case takes
     * the toast and settings path too.
     */
    private void onLocationResult(Task<Location> task) {
        if (task.isSuccessful() && task.getResult() != null) {
            Location location = task.getResult();
            setPointFromLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        } else {
            UiUtils.showToast(getContext(), getString(StringIds.locationUnavailableText), Toast.LENGTH_SHORT);
            UiUtils.openLocationSettings(getActivity());
        }
    }

    private void centerOnPoint(int type) {
        MutableLiveData<LatLng> position = type == 0 ? viewModel.originPosition : viewModel.destinationPosition;
        LatLng latLng = position.getValue();
        if (map != null && latLng != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Returning true consumes the click, so the map's default marker handling does not run. An
     * endpoint click recentres the camera; a stop or favourite click sets the first empty endpoint
     * at that stop.
     */
    private boolean onMarkerClick(@NonNull GoogleMap map, @NonNull Marker marker) {
        if (marker.equals(startMarker.marker) || marker.equals(endMarker.marker)) {
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        } else {
            setPointFromLocation(marker.getPosition());
        }
        return true;
    }

    // places two stops of a route while the search tutorial is shown
    private void showDefaultRoute() {
        // The stops at one third and two thirds of the first default route's stop list become the
        // endpoints. For example, 30 stops gives indices 10 and 20.
        if (getActivity() == null || getView() == null) {
            return;
        }
        ShowcaseTutorial tutorial = ((MainActivity) getActivity()).getShowcaseHelper();
        if (!tutorial.shouldShowSearchStart()) {
            return;
        }
        CityRepository cityRepository = CityBusApplication.getCityRepository();
        ArrayList<Long> sourceRoutes = cityRepository.getFirstRoute(CityBusApplication.getCurrentCity().getDefaultRoutes())
                .getStopIds((byte) 1);
        Stop sourceStop = cityRepository.getStop(sourceRoutes.get(sourceRoutes.size() / 3));
        setPoint(0, sourceStop.getLatLng(), null);
        Stop endStop = cityRepository.getStop(sourceRoutes.get(sourceRoutes.size() * 2 / 3));
        setPoint(1, endStop.getLatLng(), null);
        tutorial.showSearchStartShowcase(getView().findViewById(ViewIds.searchStartButton), this);
    }

    /**
     * Needs both markers to exist. The origin values are saved before being overwritten, and each
     * setValue fires the observers that move the markers and update the fields.
     */
    private void swapPoints() {
        if (startMarker.marker == null || endMarker.marker == null) {
            return;
        }
        String fromSummary = viewModel.originText.getValue();
        LatLng fromLatLng = viewModel.originPosition.getValue();
        viewModel.originText.setValue(viewModel.destinationText.getValue());
        viewModel.originPosition.setValue(viewModel.destinationPosition.getValue());
        viewModel.destinationText.setValue(fromSummary);
        viewModel.destinationPosition.setValue(fromLatLng);
    }

    /**
     * Skipping setText when equal avoids a needless text change emission. A null value compares
     * unequal, and TextView shows null as empty text.
     */
    private static void setTextIfChanged(final AutoCompleteTextView view, final String value) {
        if (!view.getText().toString().equals(value)) {
            view.setText(value);
        }
    }

    private static void updateTextIfChanged(final AutoCompleteTextView view, final String value) {
        if (!view.getText().toString().equals(value)) {
            view.setText(value);
        }
    }

    /**
     * Each item click takes the suggestion from the current adapter, resolves Places coordinates
     * on the io thread and delivers the result on main. doOnError shows the toast before retry
     * resubscribes to click events, so later clicks still work after a failure.
     */
    private void setupSelectionListener(final AutoCompleteTextView textView) {
        Observable<SearchSuggestion> selections = RxAutoCompleteTextView.itemClickEvents(textView)
                .map(event -> getSuggestionAt(textView, event))
                .observeOn(Schedulers.io())
                .flatMap(this::fetchPlaceDetails)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::onPlacesError)
                .retry();
        disposables.add(selections.subscribe(suggestion -> onSuggestionPicked(textView, suggestion),
                error -> onPlacesError(error)));
    }

    /**
     * RxBinding's textChanges emits the current text on subscribe and on each edit. Input is
     * debounced 500 ms, filtered, turned into suggestions on the io thread and shown on main, with
     * retry resubscribing after an error.
     */
    private void setupTextWatcher(final AutoCompleteTextView textView) {
        textView.setOnFocusChangeListener((view, focused) -> onFocusChanged(textView, view, focused));
        Observable<List<SearchSuggestion>> observable = RxTextView.textChanges(textView)
                .debounce(500, TimeUnit.MILLISECONDS)
                .map(CharSequence::toString)
                .filter(text -> shouldFilter(textView, text))
                .observeOn(Schedulers.io())
                .flatMap(text -> buildSuggestions(text))
                .observeOn(AndroidSchedulers.mainThread())
                .retry();
        disposables.add(observable.subscribe(suggestions -> showSuggestions(textView, suggestions),
                error -> onSuggestionsError(textView, error)));
    }

    private static SearchSuggestion getSuggestionAt(AutoCompleteTextView textView, AdapterViewItemClickEvent event) {
        return (SearchSuggestion) textView.getAdapter().getItem(event.position());
    }

    /**
     * Rows other than places pass through unchanged. Tasks.await blocks, which is why this runs on
     * the io scheduler: Tasks.await throws when called on the main thread. The fetch reuses the
     * autocomplete session token, so prediction and details belong to one session.
     */
    private Observable<SearchSuggestion> fetchPlaceDetails(SearchSuggestion suggestion)
            throws InterruptedException, ExecutionException {
        if (suggestion.type != TYPE_PLACE) {
            return Observable.just(suggestion);
        }
        List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);
        FetchPlaceRequest request = FetchPlaceRequest.builder(suggestion.placeId, fields)
                .setSessionToken(viewModel.getSessionToken())
                .build();

        return Observable.just(Tasks.await(placesClient.fetchPlace(request)))
                .map(response -> withPlaceLatLng(suggestion, response));
    }

    /**
     * Mutates the suggestion in place and returns the same object.
     */
    private static SearchSuggestion withPlaceLatLng(SearchSuggestion suggestion, FetchPlaceResponse response) {
        suggestion.latLng = response.getPlace().getLatLng();
        return suggestion;
    }

    private void onSuggestionPicked(AutoCompleteTextView textView, SearchSuggestion suggestion) {
        if (suggestion.type == TYPE_QUERY) {
            // picking the query item only requests a session token
            viewModel.getSessionToken();
        } else {
            // The summary is the suggestion name, so setPoint skips the address lookup. Only a
            // place pick resets the session; route and stop picks leave it open.
            int pointType = textView.getId() == ViewIds.originInput ? 0 : 1;
            setPoint(pointType, suggestion.latLng, suggestion.name);
            UiUtils.hideKeyboard(textView);
            if (suggestion.type == TYPE_PLACE) {
                viewModel.resetSession();
            }
        }
    }

    private void onPlacesError(Throwable error) {
        UiUtils.showToast(getContext(), getString(StringIds.searchErrorText), Toast.LENGTH_LONG);
    }

    private Observable<List<SearchSuggestion>> buildSuggestions(String filter)
            throws InterruptedException, ExecutionException {
        Observable<List<SearchSuggestion>> queries = Observable.just(CityBusApplication.getCityRepository().searchItems(filter))
                .map(items -> mapSearchItems(items));
        Observable<List<SearchSuggestion>> stops;
        if (filter.length() < 3) {
            stops = Observable.just(new ArrayList<>());
        } else {
            stops = Observable.just(CityBusApplication.getCityRepository().searchStops(filter))
                    .map(result -> mapStopItems(filter, result));
        }
        if (viewModel.sessionToken != null) {
            FindAutocompletePredictionsRequest request = buildAutocompleteRequest(filter);
            Observable<List<SearchSuggestion>> places = Observable.just(Tasks.await(placesClient.findAutocompletePredictions(request)))
                    .map(predictions -> mapPredictions(predictions));
            return Observable.zip(queries, stops, places, (c, d, e) -> mergeSuggestions(c, d, e));
        } else {
            return Observable.zip(queries, stops, (c, d) -> concatLists(c, d));
        }
    }

    /**
     * Appends into the first list and returns it; no new list is made.
     */
    private static List<SearchSuggestion> mergeSuggestions(List<SearchSuggestion> a,
                                                           List<SearchSuggestion> b, List<SearchSuggestion> c) {
        a.addAll(b);
        a.addAll(c);
        return a;
    }

    private void showSuggestions(AutoCompleteTextView textView, List<SearchSuggestion> suggestions) {
        // A new adapter is set for every result list. For example, a single stop named exactly as
        // the field text closes the dropdown.
        textView.setAdapter(new SuggestionAdapter(getContext(), LayoutIds.suggestionItem, suggestions));
        String text = textView.getText().toString();
        if (suggestions.size() == 1 && text.equals(suggestions.get(0).name)) {
            // hide suggestions if single result matches text
            textView.dismissDropDown();
        } else {
            textView.showDropDown();
        }
    }

    private void onSuggestionsError(AutoCompleteTextView textView, Throwable error) {
        textView.dismissDropDown();
        UiUtils.showToast(getContext(), getString(StringIds.searchErrorText),
                Toast.LENGTH_LONG);
    }

    /**
     * Setting the same text fires textChanges, so focusing a field starts a new lookup.
     * shouldFilter decides whether the lookup proceeds.
     */
    private static void onFocusChanged(AutoCompleteTextView textView, View view, boolean focused) {
        if (focused) {
            textView.setText(textView.getText());
        }
    }

    /**
     * With stored origin "Main St" and the field showing "Main St", this returns false and no
     * lookup runs. Typing "Main S" returns true. An empty, focused field also returns true, so
     * clearing a field and focusing it still lists suggestions.
     */
    private boolean shouldFilter(AutoCompleteTextView textView, String text) {
        int type = textView.getId() == ViewIds.originInput ? 0 : 1;
        String currentText = (type == 0 ? viewModel.originText : viewModel.destinationText).getValue();
        return !textView.getText().toString().equals(currentText) ||
                textView.hasFocus() && textView.getText().length() == 0;
    }

    /**
     * The item's address becomes the title and a fixed route label the subtitle; the type comes
     * from the item.
     */
    private List<SearchSuggestion> mapSearchItems(List<SearchItem> result) {
        List<SearchSuggestion> list = new ArrayList<>();
        for (SearchItem s : result) {
            list.add(new SearchSuggestion(s.getAddress(), getString(StringIds.routeTypeLabel), s.getLatLng(), s.getType()));
        }
        return list;
    }

    private List<SearchSuggestion> mapStopItems(String filter, List<Stop> result) {
        List<SearchSuggestion> list = new ArrayList<>();
        for (Stop s : result) {
            list.add(new SearchSuggestion(s.getName(), getString(StringIds.stopTypeLabel), s.getLatLng(), TYPE_STOP));
        }
        // The query row is offered only while no session exists and quota remains. Since this runs
        // only for filters of three or more characters, short input never offers it.
        if (viewModel.sessionToken == null && viewModel.hasSearchQuota()) {
            list.add(new SearchSuggestion(getString(StringIds.searchQueryLabel), filter));
        }
        return list;
    }

    /**
     * Restricts predictions to the city bounds, Ukraine (country code "UA") and addresses, under
     * the session token.
     */
    private FindAutocompletePredictionsRequest buildAutocompleteRequest(String text) {
        return FindAutocompletePredictionsRequest.builder()
                .setLocationRestriction(searchBounds)
                .setCountry("UA")
                .setTypeFilter(TypeFilter.ADDRESS)
                .setSessionToken(viewModel.getSessionToken())
                .setQuery(text)
                .build();
    }

    private static List<SearchSuggestion> mapPredictions(FindAutocompletePredictionsResponse response) {
        List<SearchSuggestion> list = new ArrayList<>();
        for (AutocompletePrediction p : response.getAutocompletePredictions()) {
            // Passing null as the style returns the prediction text with no highlighted spans.
            list.add(new SearchSuggestion(p.getPlaceId(), p.getPrimaryText(null).toString(),
                    p.getSecondaryText(null).toString()));
        }
        return list;
    }

    private static List<SearchSuggestion> concatLists(List<SearchSuggestion> a,
                                                      List<SearchSuggestion> b) {
        a.addAll(b);
        return a;
    }

    private void onZoomLevelChanged(GoogleMap map, Integer quota) {
        // The quota value becomes the search radius of both endpoints.
        startMarker.setZoomAndRefresh(quota, map);
        endMarker.setZoomAndRefresh(quota, map);
    }

    private void onCameraChanged(GoogleMap map, CameraPosition cameraPosition) {
        // Runs on every stored camera change, so circles appear and disappear as zoom crosses each
        // radius threshold.
        startMarker.updateRadius(map);
        endMarker.updateRadius(map);
        // saveCameraPosition stores map.getCameraPosition(), so this observer then receives a
        // value equal to the current camera. The equality check keeps that round trip from moving
        // the camera again.
        if (cameraPosition != null && !map.getCameraPosition().equals(cameraPosition)) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void onStartPointChanged(GoogleMap map, LatLng latLng) {
        // A null position removes the marker and circle; any other value adds them or moves them.
        if (latLng == null) {
            startMarker.clear();
        } else {
            startMarker.show(latLng, map, getContext());
        }
    }

    private void onEndPointChanged(GoogleMap map, LatLng latLng) {
        if (latLng == null) {
            endMarker.clear();
        } else {
            endMarker.show(latLng, map, getContext());
        }
    }

    private void saveCameraOnIdle(GoogleMap map, ObservableEmitter<LatLngBounds> emitter) {
        // Replaces any earlier idle listener, so each subscription re-installs its own.
        map.setOnCameraIdleListener(() -> saveCameraPosition(map, emitter));
    }

    private void saveCameraPosition(GoogleMap map, ObservableEmitter<LatLngBounds> emitter) {
        // Storing the camera first fires onCameraChanged, which finds it equal to the map's camera
        // and does not animate; the visible bounds then go to the stop loader.
        viewModel.cameraPosition.setValue(map.getCameraPosition());
        emitter.onNext(map.getProjection().getVisibleRegion().latLngBounds);
    }

    /**
     * Runs on every camera move frame, so the scale tracks zooming while it is still in progress.
     */
    private void refreshScale(GoogleMap map) {
        scaleView.updateCamera(map.getCameraPosition());
    }

    /**
     * The bounds are not used; the scale reads the camera directly.
     */
    private void fitScaleView(GoogleMap map, LatLngBounds bounds) {
        scaleView.updateCamera(map.getCameraPosition());
    }

    private boolean shouldLoadStops(GoogleMap map, LatLngBounds bounds) {
        // Stops load only strictly above zoom 15, so exactly 15.0 hides loaded stops and skips the
        // query.
        boolean showStops = map.getCameraPosition().zoom > 15.0F;
        if (!showStops) {
            resetMarkerSelection();
        }
        return showStops;
    }

    /**
     * Hides only loaded stops (zIndex 0). Favourites at zIndex 1 stay visible at every zoom.
     */
    private void resetMarkerSelection() {
        for (int i = 0; i < stopMarkers.size(); i++) {
            Marker marker = stopMarkers.valueAt(i);
            if (marker.isVisible() && marker.getZIndex() < 1.0F) {
                marker.setVisible(false);
            }
        }
    }

    /**
     * Runs on the computation scheduler, off the main thread.
     */
    private static List<Stop> loadStopsInBounds(LatLngBounds bounds) {
        return CityBusApplication.getCityRepository().getStopsInBounds(bounds);
    }

    private void showStopMarkers(Bitmap stopBitmap, int selectedColor, BitmapDescriptor defaultIcon, GoogleMap map, List<Stop> stops) {
        // Hiding all loaded stops first means stops that left the visible area vanish, and only
        // the ones returned for the current bounds are shown again.
        resetMarkerSelection();
        for (Stop stop : stops) {
            long stopId = stop.getId();
            // Markers are cached by stop id, so each stop gets one marker. Later passes only call
            // setVisible(true) on it. The icon chosen at creation is kept, and preferStopMarkers is read
            // only in onCreate.
            Marker marker = stopMarkers.get(stopId);
            if (marker == null) {
                BitmapDescriptor stopIcon = defaultIcon;
                // Heading icons are drawn only when the preference is on and the stop has a
                // heading. The marker is flat, so it turns with the map.
                if (preferStopMarkers && stop.hasHeading()) {
                    Bitmap iconBitmap = BitmapUtils.drawHeading(stopBitmap, selectedColor, stop.getDir());
                    stopIcon = BitmapDescriptorFactory.fromBitmap(iconBitmap);
                }
                marker = map.addMarker(new MarkerOptions()
                        .position(stop.getLatLng())
                        .icon(stopIcon)
                        .zIndex(0.0F)
                        .anchor(0.5F, 0.5F)
                        .flat(true));
                stopMarkers.put(stopId, marker);
            } else {
                marker.setVisible(true);
            }
        }
    }

    public void setPointFromLocation(LatLng latLng) {
        // Fills the origin first, then the destination, and ignores the location when both are
        // already set.
        int pointType = viewModel.originPosition.getValue() == null ? 0 :
                (viewModel.destinationPosition.getValue() == null ? 1 : -1);
        if (pointType == -1) {
            return;
        }
        setPoint(pointType, latLng, null);
    }

    private void setPoint(int pointType, LatLng value, String summary) {
        // Setting the position fires the marker observer. The text comes from the summary when
        // given, or from the view model's lookup of the position otherwise.
        MutableLiveData<LatLng> latLng = pointType == 0 ? viewModel.originPosition : viewModel.destinationPosition;
        latLng.setValue(value);
        if (summary == null) {
            viewModel.requestPlaceText(value, pointType);
        } else {
            (pointType == 0 ? viewModel.originText : viewModel.destinationText).setValue(summary);
        }
        if (map != null) {
            // The camera fits the current view plus the new point into the screen minus 160 dp.
            // For example, a 1920 px high screen at density 3 gives 1920 - 480 = 1440 px.
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds
                    .including(value);
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels -
                    (int) (160 * getResources().getDisplayMetrics().density);
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 0));
        }
    }
}
