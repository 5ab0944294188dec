// Stand-in for the Google Maps SDK (play-services-maps): a marker on the map; its state lives in the options the map copied for it.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final MarkerOptions options;
    private final Collection<Marker> markers;
    private Object tag;

    // Stand-in only: the map makes its markers with the options it keeps for each and its own list.
    public Marker(MarkerOptions options, Collection<Marker> markers) {
        this.options = options;
        this.markers = markers;
    }

    public void remove() {
        markers.remove(this);
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setPosition(LatLng latlng) {
        options.position(latlng);
    }

    public float getZIndex() {
        return options.getZIndex();
    }

    public void setZIndex(float zIndex) {
        options.zIndex(zIndex);
    }

    public boolean isVisible() {
        return options.isVisible();
    }

    public void setVisible(boolean visible) {
        options.visible(visible);
    }

    public boolean isDraggable() {
        return options.isDraggable();
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        options.icon(iconDescriptor);
    }

    public void setAlpha(float alpha) {
        options.alpha(alpha);
    }

    public void setFlat(boolean flat) {
        options.flat(flat);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    // No info window is drawn.
    public void showInfoWindow() {
    }
}
