// Stand-in for the Google Maps SDK (play-services-maps): the map's own controls; only the compass (view id 5) exists here.
package com.google.android.gms.maps;

public final class UiSettings {

    private final GoogleMap map;
    boolean compassEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
        map.showCompass();
    }

    // The stand-in has no location button, zoom buttons or rotate gesture: these are accepted as they are.
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
