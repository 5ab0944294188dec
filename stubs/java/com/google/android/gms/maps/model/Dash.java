// Stand-in for the Google Maps SDK (play-services-maps): a dash in a line's stroke pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {

    public final float length;

    public Dash(float length) {
        this.length = Math.max(length, 0.0f);
    }
}
