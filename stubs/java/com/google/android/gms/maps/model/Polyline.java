// Stand-in for the Google Maps SDK (play-services-maps): a line on the map; it keeps its points (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final Collection<Polyline> polylines;

    // Stand-in only: the map makes its lines with their options and its own list.
    public Polyline(PolylineOptions options, Collection<Polyline> polylines) {
        this.points = new ArrayList<>(options.getPoints());
        this.polylines = polylines;
    }

    public void remove() {
        polylines.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    // Colour, visibility and z-index only change how the line would be drawn.
    public void setColor(int color) {
    }

    public void setVisible(boolean visible) {
    }

    public void setZIndex(float zIndex) {
    }
}
