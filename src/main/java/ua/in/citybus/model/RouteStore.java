package ua.in.citybus.model;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import ads.AppPreferences;
import ads.BitmapUtils;
import ua.in.citybus.CityBusApplication;

/**
 * The vehicle markers of the live map, one per tracked vehicle, tagged with its RouteArrival. A
 * new report moves the marker (animated in draw mode 2 with smooth animation on). Shown are the
 * vehicles of the listed routes, with quick filters only those of checked routes, and with auto
 * fit only those near the view; the selected and the focused vehicle always show.
 */
public class RouteStore {
	private static final long MOVE_DURATION = 1000;

	private final ArrayMap<Long, Marker> markers = new ArrayMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LongSparseArray<Integer> pendingCounts = new LongSparseArray<>();
	private ArrayList<Long> routeIds = new ArrayList<>();
	private GoogleMap map;
	private BitmapUtils bitmapUtils;
	private LatLngBounds bounds;
	private boolean smartView;
	private boolean autoFit;
	private RouteArrival selected;
	private RouteArrival focused;

	/**
	 * The bounds grown by a quarter of their size on every side.
	 */
	public static LatLngBounds padBounds(LatLngBounds bounds) {
		double lat = (bounds.northeast.latitude - bounds.southwest.latitude) / 4;
		double lng = (bounds.northeast.longitude - bounds.southwest.longitude) / 4;
		return new LatLngBounds(
				new LatLng(bounds.southwest.latitude - lat, bounds.southwest.longitude - lng),
				new LatLng(bounds.northeast.latitude + lat, bounds.northeast.longitude + lng));
	}

	/**
	 * The marker preferences are read here, so a new map view draws with the current ones.
	 */
	public void attachMap(GoogleMap map) {
		this.map = map;
		bitmapUtils = new BitmapUtils(CityBusApplication.getInstance(), AppPreferences.getMarkerSize(),
				AppPreferences.getMarkerRingWidth(), AppPreferences.getMarkerSpeedMultiplier(),
				AppPreferences.getMarkerZeroSpeedAngle(), AppPreferences.isMarkerPointerEnabled());
	}

	public void detach() {
		handler.removeCallbacksAndMessages(null);
		for (Marker marker : markers.values()) {
			marker.remove();
		}
		markers.clear();
		map = null;
	}

	/**
	 * Adds, moves and removes markers after an answer. The first answer places them without
	 * animation. Counts the vehicles that are not stale by route.
	 */
	public void updateMarkers(ArrayMap<Long, RouteArrival> routeMap, GoogleMap map, boolean first) {
		if (this.map != map) {
			attachMap(map);
		}
		for (int i = markers.size() - 1; i >= 0; i--) {
			if (!routeMap.containsKey(markers.keyAt(i))) {
				handler.removeCallbacksAndMessages(markers.valueAt(i));
				markers.removeAt(i).remove();
			}
		}
		LongSparseArray<Integer> counts = new LongSparseArray<>();
		for (int i = 0; i < routeMap.size(); i++) {
			RouteArrival arrival = routeMap.valueAt(i);
			long routeId = arrival.getRoute().getId();
			if (!arrival.isStale()) {
				counts.put(routeId, counts.get(routeId, 0) + 1);
			}
			Marker marker = markers.get(arrival.getId());
			if (marker == null) {
				marker = map.addMarker(new MarkerOptions().position(arrival.getPosition())
						.anchor(0.5f, 0.5f).zIndex(1f).icon(createIcon(arrival)));
				markers.put(arrival.getId(), marker);
			} else if (arrival.isChanged()) {
				marker.setIcon(createIcon(arrival));
				move(marker, arrival.getPosition(), first);
			}
			// a changed route brings a new RouteArrival for the same vehicle
			marker.setTag(arrival);
			marker.setVisible(isShown(arrival));
			arrival.setChanged(false);
		}
		pendingCounts = counts;
	}

	/**
	 * Vehicles by route id.
	 */
	public LongSparseArray<Integer> getPendingCounts() {
		return pendingCounts;
	}

	public void setRouteIds(ArrayList<Long> routeIds) {
		this.routeIds = routeIds;
		notifyChanged();
	}

	/**
	 * The markers are drawn upright with the pointer relative to the map, so a turned map redraws
	 * them.
	 */
	public void setBearing(float bearing) {
		if (CityDisplayConfig.mapBearing != bearing) {
			CityDisplayConfig.mapBearing = bearing;
			for (Marker marker : markers.values()) {
				marker.setIcon(createIcon((RouteArrival) marker.getTag()));
			}
		}
	}

	public void setBounds(LatLngBounds bounds, float zoom) {
		this.bounds = bounds;
		smartView = AppPreferences.shouldUseSmartView(zoom);
	}

	/**
	 * True when the zoom asks for the vehicles in view only.
	 */
	public boolean getMapState() {
		return smartView;
	}

	public void setAutoFit(boolean autoFit) {
		this.autoFit = autoFit;
		notifyChanged();
	}

	/**
	 * The route's check changed.
	 */
	public void update(Route route) {
		for (Marker marker : markers.values()) {
			RouteArrival arrival = (RouteArrival) marker.getTag();
			if (arrival.getRoute().getId() == route.getId()) {
				marker.setVisible(isShown(arrival));
			}
		}
	}

	/**
	 * Filters or bounds changed.
	 */
	public void notifyChanged() {
		for (Marker marker : markers.values()) {
			marker.setVisible(isShown((RouteArrival) marker.getTag()));
		}
	}

	/**
	 * The vehicle shown on the sheet, or null; it is drawn highlighted and on top. The map is the
	 * attached one when null.
	 */
	public void update(RouteArrival selected, GoogleMap map) {
		if (map != null && map != this.map) {
			attachMap(map);
		}
		RouteArrival previous = this.selected;
		this.selected = selected;
		if (selected == null || !selected.equals(focused)) {
			focused = null;
		}
		for (RouteArrival arrival : new RouteArrival[]{previous, selected}) {
			Marker marker = arrival == null ? null : markers.get(arrival.getId());
			if (marker != null) {
				marker.setIcon(createIcon(arrival));
				marker.setZIndex(arrival == selected ? 2f : 1f);
				marker.setVisible(isShown(arrival));
			}
		}
	}

	/**
	 * Shows a vehicle whose route is not listed and moves the map to it.
	 */
	public void focusArrival(RouteArrival arrival, GoogleMap map) {
		focused = arrival;
		Marker marker = markers.get(arrival.getId());
		if (marker != null) {
			marker.setVisible(true);
		}
		map.animateCamera(CameraUpdateFactory.newLatLng(arrival.getPosition()));
	}

	private boolean isShown(RouteArrival arrival) {
		if (arrival.equals(selected) || arrival.equals(focused)) {
			return true;
		}
		Route route = arrival.getRoute();
		if (!routeIds.contains(route.getId()) || AppPreferences.isQuickFiltersEnabled() && !route.isSelected()) {
			return false;
		}
		return !autoFit || bounds == null || padBounds(bounds).contains(arrival.getPosition());
	}

	private BitmapDescriptor createIcon(RouteArrival arrival) {
		Route route = arrival.getRoute();
		return BitmapDescriptorFactory.fromBitmap(BitmapUtils.renderMarker(bitmapUtils.makeIcon(route.getName()),
				route.getColor(), (int) (arrival.getBearing() - CityDisplayConfig.mapBearing), arrival.getSpeed(),
				arrival.isStale(), arrival.equals(selected)));
	}

	/**
	 * Frames of the move are posted with the marker as token, so a newer move or a removal
	 * cancels them.
	 */
	private void move(Marker marker, LatLng to, boolean jump) {
		handler.removeCallbacksAndMessages(marker);
		if (jump || CityDisplayConfig.drawMode != 2 || !AppPreferences.isSmoothAnimationEnabled()) {
			marker.setPosition(to);
			return;
		}
		LatLng from = marker.getPosition();
		long start = SystemClock.uptimeMillis();
		long frame = 1000 / (15 * (CityDisplayConfig.framerate + 1));
		for (long t = frame; t < MOVE_DURATION; t += frame) {
			double f = (double) t / MOVE_DURATION;
			LatLng step = new LatLng(from.latitude + (to.latitude - from.latitude) * f,
					from.longitude + (to.longitude - from.longitude) * f);
			handler.postAtTime(() -> marker.setPosition(step), marker, start + t);
		}
		handler.postAtTime(() -> marker.setPosition(to), marker, start + MOVE_DURATION);
	}
}
