// Stand-in for the Google Maps SDK (play-services-maps): camera moves, fitted to bounds in Web Mercator as the SDK does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(map -> new CameraPosition(latLng, map.camera.zoom, map.camera.tilt, map.camera.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom, map.camera.tilt, map.camera.bearing));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(map -> new CameraPosition(map.camera.target, map.camera.zoom + 1.0f, map.camera.tilt, map.camera.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(map -> new CameraPosition(map.camera.target, map.camera.zoom - 1.0f, map.camera.tilt, map.camera.bearing));
    }

    /** Fits the bounds into the map's own size less its padding; waits for the map to be laid out. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            int width = map.view.getWidth();
            int height = map.view.getHeight();
            if (width == 0 || height == 0) {
                return null;
            }
            return fit(bounds, width - map.padding[0] - map.padding[2] - 2 * padding,
                    height - map.padding[1] - map.padding[3] - 2 * padding, map.density());
        });
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> fit(bounds, width - 2 * padding, height - 2 * padding, map.density()));
    }

    // The greatest zoom at which the bounds fit in width x height pixels, centred on the bounds, north up.
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, float density) {
        double east = bounds.northeast.longitude;
        if (east < bounds.southwest.longitude) {
            east += 360.0;
        }
        double spanX = (east - bounds.southwest.longitude) / 360.0;
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double pixelsPerWorld = Math.min(Math.max(width, 1) / spanX, Math.max(height, 1) / (south - north));
        float zoom = (float) (Math.log(pixelsPerWorld / Projection.worldSize(0.0f, density)) / Math.log(2.0));
        LatLng target = new LatLng(Projection.latitude((north + south) / 2.0), bounds.getCenter().longitude);
        return new CameraPosition(target, zoom, 0.0f, 0.0f);
    }
}
