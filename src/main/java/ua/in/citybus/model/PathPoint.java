package ua.in.citybus.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * One point of a route path with the way to the next point: its bearing and length in metres.
 * The order is the distance along the path from its first point.
 */
public class PathPoint {
	private final LatLng latLng;
	private final float order;
	private final double offset;
	private final double bearing;

	PathPoint(LatLng latLng, float order, double offset, double bearing) {
		this.latLng = latLng;
		this.order = order;
		this.offset = offset;
		this.bearing = bearing;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public float getOrder() {
		return order;
	}

	public double getOffset() {
		return offset;
	}

	public double getBearing() {
		return bearing;
	}
}
