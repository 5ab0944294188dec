// Stand-in for the Google Maps SDK (play-services-maps): a circle on the map (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> circles;

    // Stand-in only: the map makes its circles with its own list.
    public Circle(Collection<Circle> circles) {
        this.circles = circles;
    }

    public void remove() {
        circles.remove(this);
    }

    // Centre, radius and visibility only change how the circle would be drawn.
    public void setCenter(LatLng center) {
    }

    public void setRadius(double radiusInMeters) {
    }

    public void setVisible(boolean visible) {
    }
}
