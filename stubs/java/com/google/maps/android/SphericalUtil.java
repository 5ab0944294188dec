// Stand-in for android-maps-utils (com.google.maps.android): distances and offsets on a sphere of the earth's mean radius.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

public final class SphericalUtil {

    private static final double EARTH_RADIUS = 6371009.0;

    private SphericalUtil() {
    }

    /** Metres along the great circle between the two points (haversine). */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(from.longitude - to.longitude);
        double hav = hav(lat1 - lat2) + hav(dLng) * Math.cos(lat1) * Math.cos(lat2);
        return 2.0 * Math.asin(Math.sqrt(Math.min(1.0, hav))) * EARTH_RADIUS;
    }

    /** The point the given metres away from the start along the heading (degrees clockwise from north). */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        double angle = distance / EARTH_RADIUS;
        double bearing = Math.toRadians(heading);
        double fromLat = Math.toRadians(from.latitude);
        double sinLat = Math.cos(angle) * Math.sin(fromLat) + Math.sin(angle) * Math.cos(fromLat) * Math.cos(bearing);
        double dLng = Math.atan2(Math.sin(angle) * Math.cos(fromLat) * Math.sin(bearing),
                Math.cos(angle) - Math.sin(fromLat) * sinLat);
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), from.longitude + Math.toDegrees(dLng));
    }

    /** The heading (degrees clockwise from north, -180 to 180) from one point to another. */
    public static double computeHeading(LatLng from, LatLng to) {
        double fromLat = Math.toRadians(from.latitude);
        double toLat = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        return Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(toLat),
                Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLng)));
    }

    private static double hav(double x) {
        double sin = Math.sin(x * 0.5);
        return sin * sin;
    }
}
