// Stand-in for the Google Maps SDK (play-services-maps): the points and look of a new line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the points reach a Polyline made from these options; width, colour, z-index and pattern are
 * stored but never read, unlike the SDK, which draws with them.
 */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private List<PatternItem> pattern;
    private float width = 10.0f;
    private int color = 0xff000000;
    private float zIndex;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
