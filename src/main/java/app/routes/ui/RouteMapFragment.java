/*
 * Shows one route on a Google map. onCreate loads the route by the id in the arguments, and
 * onResume places a new map fragment and asks for the map. onMapReady then styles the map, paints
 * the stop bitmaps, draws the path as polylines, adds the stop markers and fits the camera to the
 * drawn lines. A route whose hasMissingLength() is true gets one closed line and one marker set,
 * and its info panel is hidden; any other route gets a forward and a backward set. The two buttons
 * call selectDirection, which swaps colour, z-order and marker opacity between the sets held in
 * fields.
 */
package app.routes.ui;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import ads.AppPreferences;
import ads.BitmapUtils;
import ads.UiUtils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.MapIconRes;
import res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import androidx.collection.LongSparseArray;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.PathPoint;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteTimetable;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopTime;

public class RouteMapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener
{
	/**
	 * selectedColor is the opaque forward colour. normalColor is the same colour at alpha 80 of
	 * 255 and draws the forward line while backward is selected.
	 */
	private @ColorInt int selectedColor;
	private @ColorInt int normalColor;

	/**
	 * alternateColor is the backward colour. alternateSelectedColor is its alpha-80 form and draws
	 * the backward line while forward is selected.
	 */
	private @ColorInt int alternateColor;
	private @ColorInt int alternateSelectedColor;

	private @ColorInt int firstStopColor;
	private @ColorInt int lastStopColor;

	/**
	 * Built in onMapReady from the bitmaps below. The bitmaps are kept as well, because numbered
	 * icons are drawn on top of them.
	 */
	private BitmapDescriptor selectedStopIcon;
	private BitmapDescriptor stopIcon;
	private BitmapDescriptor firstStopIcon;
	private BitmapDescriptor lastStopIcon;

	private Bitmap selectedBitmap;
	private Bitmap normalBitmap;
	private Bitmap firstStopBitmap;
	private Bitmap lastStopBitmap;

	/**
	 * These stay null until onMapReady draws them. The backward line and markers are set only for
	 * a route drawn by direction.
	 */
	private Polyline forwardPolyline;
	private Polyline backwardPolyline;

	private List<Marker> forwardMarkers;
	private List<Marker> backwardMarkers;

	private ImageView forwardButton;
	private ImageView backwardButton;

	private Route route;
	private View infoView;

	/**
	 * Read once in onCreate. When true, a stop whose time has an order of 0 or more shows that
	 * number on its icon.
	 */
	private boolean showArrivalTimes;

	/**
	 * The route id goes into the arguments so onCreate can look the route up again when the
	 * fragment is recreated.
	 */
	public static RouteMapFragment newInstance(final long id)
	{
		RouteMapFragment fragment = new RouteMapFragment();

		Bundle args = new Bundle();
		args.putLong("route_id", id);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();

		// Without arguments no route is loaded, and route stays null.
		if (extras != null) {
			CityBusApplication application = CityBusApplication.getInstance();
			route = application.getRouteRepository().getRoute(extras.getLong("route_id"));
		}

		showArrivalTimes = AppPreferences.isShowStopsHeading();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		LayoutInflater localInflater = LayoutInflater.from(getActivity());
		View view = localInflater.inflate(LayoutIds.fragment_route_map, container, false);

		// onMapReady hides this view for a loop route.
		infoView = view.findViewById(ViewIds.info_panel);

		forwardButton = (ImageView)view.findViewById(ViewIds.forward_button);
		backwardButton = (ImageView)view.findViewById(ViewIds.backward_button);

		forwardButton.setOnClickListener(this);
		backwardButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Each resume puts in a new map fragment, so onMapReady runs again and rebuilds every
		// line, marker and icon field. With the pager's resume-only-current behaviour, this
		// happens when the map tab becomes current.
		final SupportMapFragment mapFragment = SupportMapFragment.newInstance();

		getChildFragmentManager().beginTransaction()
				.replace(ViewIds.map_container, mapFragment, "routes_info_map")
				.commit();

		mapFragment.getMapAsync(this);
	}

	/**
	 * Adds one marker per stop in the order getSortedStops returns and keeps that order in the
	 * list; no ids gives an empty list. With forward true it uses the selected set, full opacity
	 * and z-index 10. Otherwise it uses the backward set at alpha 0.3 and z-index 1, the same
	 * values selectDirection sets later.
	 */
	private List<Marker> createMarkers(GoogleMap mapController, ArrayList<Long> stopIds, LongSparseArray<StopTime> stopTimes, boolean loop, boolean forward)
	{
		final List<Stop> stops = CityBusApplication.getCityRepository().getSortedStops(stopIds);
		final List<Marker> markers = new ArrayList<>(stops.size());
		final BitmapDescriptor regularIcon = forward? selectedStopIcon : stopIcon;
		final @NonNull Bitmap backgroundBitmap = forward? selectedBitmap : normalBitmap;
		final @ColorInt int backgroundColor = forward? selectedColor : alternateColor;

		final int length = stops.size();
		final int lastPosition = length - 1;

		BitmapDescriptor markerIcon;

		StopTime stopTime;
		Stop stop;

		boolean firstStop;
		boolean lastStop;

		for (int i = 0; i <= lastPosition; i++) {
			markerIcon = regularIcon;

			firstStop = (i == 0);
			// A loop has no last stop, so only index 0 gets a special icon. With four stops and no
			// loop, index 0 is first and index 3 is last.
			lastStop = !loop && (i == lastPosition);

			stop = stops.get(i);

			stopTime = stopTimes.get(stop.getId());

			// A numbered icon reuses the first, last or direction bitmap and colour, so the first
			// and last stops keep their colours when numbered.
			if (showArrivalTimes && (stopTime != null) && (stopTime.getOrder() >= 0)) {
				Bitmap bitmap = BitmapUtils.createNumberedBitmap(
						firstStop? firstStopBitmap : lastStop? lastStopBitmap : backgroundBitmap,
						firstStop? firstStopColor : lastStop ? lastStopColor : backgroundColor,
						stopTime.getOrder());
				markerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
			} else {
				if (firstStop) {
					markerIcon = firstStopIcon;
				} else if (lastStop) {
					markerIcon = lastStopIcon;
				}
			}

			final MarkerOptions options = new MarkerOptions();

			// Anchor 0.5, 0.5 centres the icon on the stop. Flat markers lie on the map surface
			// and turn with it.
			options
					.position(stop.getLatLng())
					.anchor(0.5f, 0.5f)
					.alpha(forward? 1.0f : 0.3f)
					.zIndex(forward? 10 : 1)
					.flat(true)
					.icon(markerIcon)
					.title(stop.getName());

			markers.add(mapController.addMarker(options));
		}

		return markers;
	}

	@Override
	public void onMapReady(final GoogleMap map)
	{
		// The callback can arrive after the view is gone; in that case nothing is drawn.
		final View view = getView();

		if (view == null) {
			return;
		}

		final boolean isPoiEnabled = AppPreferences.isMapPoiEnabled();

		map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), isPoiEnabled? MapIconRes.map_style : MapIconRes.map_style_nopoi));
		map.setMapType(AppPreferences.getMapType());
		map.setTrafficEnabled(AppPreferences.isMapTrafficEnabled());

		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setCompassEnabled(AppPreferences.isMapRotationEnabled());
		map.getUiSettings().setRotateGesturesEnabled(AppPreferences.isMapRotationEnabled());

		map.setMapColorScheme(AppPreferences.getThemeSelection());

		map.setOnMarkerClickListener(marker -> addMarker(map, marker));

		selectedColor = ContextCompat.getColor(getContext(), ColorIds.route_forward);
		// Alpha 80 of 255 leaves the colour about 31% opaque.
		normalColor = ColorUtils.setAlphaComponent(selectedColor, 80);

		alternateColor = ContextCompat.getColor(getContext(), ColorIds.route_backward);
		alternateSelectedColor = ColorUtils.setAlphaComponent(alternateColor, 80);

		firstStopColor = ContextCompat.getColor(getContext(), ColorIds.route_first_stop);
		lastStopColor = ContextCompat.getColor(getContext(), ColorIds.route_last_stop);

		// The preference value is scaled by density to pixels: 16 at density 2.0 gives 32 px
		// square bitmaps.
		final float scale = getResources().getDisplayMetrics().density;
		final int size = (int)(AppPreferences.getStopSize() * scale);
		final Drawable drawableMarker = AppCompatResources.getDrawable(getContext(), DrawableIds.stop_marker);

		// mutate() gives this drawable its own state, so recolouring it leaves other uses of the
		// resource unchanged. The one fill layer is recoloured four times, and each setColor must
		// stay directly before its own bitmap snapshot.
		LayerDrawable layerDrawable = (LayerDrawable)drawableMarker.mutate();

		GradientDrawable gradientDrawable = (GradientDrawable)layerDrawable.findDrawableByLayerId(ViewIds.marker_fill);
		gradientDrawable.setColor(selectedColor);
		selectedBitmap = UiUtils.toBitmap(layerDrawable, size, size);
		selectedStopIcon = BitmapDescriptorFactory.fromBitmap(selectedBitmap);

		gradientDrawable.setColor(alternateColor);
		normalBitmap = UiUtils.toBitmap(layerDrawable, size, size);
		stopIcon = BitmapDescriptorFactory.fromBitmap(normalBitmap);

		gradientDrawable.setColor(firstStopColor);
		firstStopBitmap = UiUtils.toBitmap(layerDrawable, size, size);
		firstStopIcon = BitmapDescriptorFactory.fromBitmap(firstStopBitmap);

		gradientDrawable.setColor(lastStopColor);
		lastStopBitmap = UiUtils.toBitmap(layerDrawable, size, size);
		lastStopIcon = BitmapDescriptorFactory.fromBitmap(lastStopBitmap);

		// Direction 1 gives the forward stop ids and 2 the backward ones. The path is copied into
		// a new list because points are appended to it below.
		final RouteTimetable stopCollection = route.getStopCollection();

		final ArrayList<Long> forwardStopsList = stopCollection.getIds(1);
		final ArrayList<Long> backwardStopsList = stopCollection.getIds(2);
		final List<PathPoint> path = new ArrayList<>(route.getPath().getPoints());

		// With no path points, nothing is drawn and the camera does not move.
		if (path.isEmpty()) {
			return;
		}

		if (route.hasMissingLength()) {
			// loop route: display a single direction only

			infoView.setVisibility(View.GONE);

			// Appending the first point closes the line into a ring.
			path.add(path.get(0));

			forwardPolyline = addPolyline(map, path, selectedColor);

			final boolean noForwardStops = forwardStopsList.isEmpty();
			// A loop uses the forward stops and times, and falls back to the backward ones when
			// direction 1 has no stops.
			final ArrayList<Long> List = noForwardStops ? backwardStopsList : forwardStopsList;
			final LongSparseArray<StopTime> stopTimes = noForwardStops ? stopCollection.getBackwardTimes() : stopCollection.getForwardTimes();

			forwardMarkers = createMarkers(map, List, stopTimes, true, true);

		} else {
			// display by direction

			forwardButton.setSelected(true);

			// subList's end is exclusive, so midpoint + 1 includes the midpoint. With 10 points
			// and midpoint 4, forward draws points 0 to 4 and backward draws 4 to 9 plus point 0,
			// so the lines meet at both ends.
			forwardPolyline = addPolyline(map, path.subList(0, route.getMidpoint() + 1), selectedColor);
			forwardPolyline.setZIndex(10.0f);

			List<PathPoint> enclosedPath = path.subList(route.getMidpoint(), path.size());
			// Adding through the sublist appends to path itself, after its last point.
			enclosedPath.add(path.get(0));

			backwardPolyline = addPolyline(map, enclosedPath, alternateSelectedColor);
			backwardPolyline.setZIndex(1.0f);

			forwardMarkers = createMarkers(map, forwardStopsList, stopCollection.getForwardTimes(), false, true);
			backwardMarkers = createMarkers(map, backwardStopsList, stopCollection.getBackwardTimes(), false, false);
		}

		// The bounds cover every point of the drawn lines. Path is non-empty here, so the builder
		// gets at least one point.
		List<LatLng> boundingPoints = forwardPolyline.getPoints();

		if (backwardPolyline != null) {
			boundingPoints.addAll(backwardPolyline.getPoints());
		}

		final CameraUpdate update = buildCameraUpdate(boundingPoints);
		map.moveCamera(update);
	}

	/**
	 * The chosen direction gets opaque colour, z-index 10 and full marker alpha; the other goes to
	 * z-index 1 and 0.3 alpha. It returns early until onMapReady has drawn a forward line and the
	 * buttons exist.
	 */
	private void selectDirection(final boolean forward)
	{
		if ((forwardPolyline == null) || (forwardButton == null)) {
			return;
		}

		forwardButton.setSelected(forward);
		backwardButton.setSelected(!forward);

		forwardPolyline.setColor(forward? selectedColor : normalColor);
		forwardPolyline.setZIndex(forward? 10.0f : 1.0f);

		backwardPolyline.setColor(forward? alternateSelectedColor : alternateColor);
		backwardPolyline.setZIndex(forward? 1.0f : 10.0f);

		for (Marker marker : forwardMarkers) {
			marker.setZIndex(forward? 10 : 1);
			marker.setAlpha(forward? 1.0f : 0.3f);
		}

		for (Marker marker : backwardMarkers) {
			marker.setZIndex(forward? 1 : 10);
			marker.setAlpha(forward ? 0.3f : 1.0f);
		}
	}

	@Override
	public void onClick(final View view)
	{
		// Tapping the button that is already selected does nothing. Any other button than
		// forward_button selects backward.
		if (!view.isSelected()) {
			selectDirection(view.getId() == ViewIds.forward_button);
		}
	}

	/**
	 * The 32 px padding keeps edge points off the screen border. LatLngBounds.Builder.build throws
	 * if no point was included.
	 */
	private CameraUpdate buildCameraUpdate(final List<LatLng> vertexes)
	{
		LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();

		for (int i = 0; i < vertexes.size(); i++) {
			latLngBoundsBuilder.include(vertexes.get(i));
		}

		final LatLngBounds bounds = latLngBoundsBuilder.build();

		return CameraUpdateFactory.newLatLngBounds(bounds, 32);
	}

	private Polyline addPolyline(final GoogleMap mapController, final List<PathPoint> path, @ColorInt final int lineColor)
	{
		PolylineOptions polylineOptions = new PolylineOptions()
				.width(AppPreferences.getPolylineWidth())
				.color(lineColor);

		for (int i = 0; i < path.size(); i++) {
			polylineOptions.add(path.get(i).getLatLng());
		}

		return mapController.addPolyline(polylineOptions);
	}

	/**
	 * Returning true consumes the tap, so the map's default marker handling is skipped. Here the
	 * info window is shown and the camera animates to the marker instead.
	 */
	private static boolean addMarker(GoogleMap mapController, Marker marker)
	{
		marker.showInfoWindow();
		mapController.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

		return true;
	}
}
