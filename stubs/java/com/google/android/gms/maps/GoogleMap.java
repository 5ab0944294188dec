// Stand-in for the Google Maps SDK (play-services-maps): a map that keeps its markers, lines, circles and camera; no tiles.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map answers the user on its view: a tap on a marker (by its image and anchor) goes to the marker click
 * listener, a tap elsewhere to the map click listener, a long press on a draggable marker starts a drag, and a
 * drag elsewhere pans the camera. Camera changes are applied at once; the move and idle listeners hear of
 * them on the main looper, once for all changes made in one go.
 */
public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    // Web Mercator ends here
    private static final double MAX_LATITUDE = 85.05112878;
    // a marker without an image is about the size of the SDK's default pin, in dp
    private static final float PIN_WIDTH = 27.0f;
    private static final float PIN_HEIGHT = 43.0f;

    final View view;
    final int[] padding = new int[4];
    CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);

    private final View compass;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings(this);
    private float minZoom = MIN_ZOOM;
    private float maxZoom = MAX_ZOOM;
    // a bounds update made before the view had a size, applied at its first layout
    private CameraUpdate waiting;
    private boolean cameraEventPosted;
    private Marker dragged;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;

    GoogleMap(View view, View compass) {
        this.view = view;
        this.compass = compass;
        // Only taps, long presses and one-finger drags are handled; the SDK's map also zooms on
        // pinch and double tap and rotates and tilts with two fingers.
        GestureDetector gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                startDrag(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                pan(distanceX, distanceY);
                return true;
            }
        });
        view.setOnTouchListener((v, event) -> dragged != null ? drag(event) : gestures.onTouchEvent(event));
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                resized();
            }
        });
        showCompass();
    }

    public final Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        // later changes to the options do not reach the marker
        MarkerOptions kept = new MarkerOptions()
                .position(options.getPosition())
                .icon(options.getIcon())
                .title(options.getTitle())
                .anchor(options.getAnchorU(), options.getAnchorV())
                .alpha(options.getAlpha())
                .zIndex(options.getZIndex())
                .flat(options.isFlat())
                .visible(options.isVisible())
                .draggable(options.isDraggable());
        Marker marker = new Marker(kept, markers.keySet());
        markers.put(marker, kept);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public final Circle addCircle(CircleOptions options) {
        // The options are not passed on, so none of them reach the circle, unlike the SDK, which
        // takes centre, radius and colours from them.
        Circle circle = new Circle(circles);
        circles.add(circle);
        return circle;
    }

    public final void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        dragged = null;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        CameraPosition position = update.move.apply(this);
        // An update that cannot be worked out yet, a bounds fit before layout, is kept and applied
        // at the next resize, and any later move drops it; the SDK instead throws
        // IllegalStateException for a map of size zero.
        waiting = position == null ? update : null;
        if (position != null) {
            setCamera(position);
        }
    }

    // No animation: the camera is where it ends at once.
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding, density());
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public final void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(MIN_ZOOM, minZoomPreference);
        maxZoom = Math.max(maxZoom, minZoom);
        setCamera(camera);
    }

    public final void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.min(MAX_ZOOM, maxZoomPreference);
        minZoom = Math.min(minZoom, maxZoom);
        setCamera(camera);
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // Past the permission check nothing happens: no location dot or button appears, unlike the
        // SDK, which turns on its my-location layer.
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    // Map type, traffic, colour scheme and style change only the tiles, which the stand-in does not draw.
    public final void setMapType(int type) {
    }

    public final void setTrafficEnabled(boolean enabled) {
    }

    public final void setMapColorScheme(int mapColorScheme) {
    }

    public final boolean setMapStyle(MapStyleOptions style) {
        // Always true, even for a style the SDK would fail to parse and answer false.
        return true;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    // The compass shows while the map is turned or tilted, as in the SDK.
    void showCompass() {
        boolean turned = camera.bearing != 0.0f || camera.tilt != 0.0f;
        compass.setVisibility(uiSettings.compassEnabled && turned ? View.VISIBLE : View.GONE);
    }

    // The map's view is gone: nothing more is told to the listeners.
    void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.target.latitude));
        camera = new CameraPosition(new LatLng(latitude, position.target.longitude), zoom, position.tilt, position.bearing);
        showCompass();
        postCameraEvent();
    }

    private void postCameraEvent() {
        if (cameraEventPosted) {
            return;
        }
        cameraEventPosted = true;
        handler.post(() -> {
            cameraEventPosted = false;
            if (onCameraMoveListener != null) {
                onCameraMoveListener.onCameraMove();
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    // A new size shows another region: the camera listeners hear of it.
    private void resized() {
        if (waiting != null) {
            moveCamera(waiting);
        } else {
            postCameraEvent();
        }
    }

    private void tap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker == null) {
            if (onMapClickListener != null) {
                onMapClickListener.onMapClick(getProjection().fromScreen(x, y));
            }
        } else if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            // the SDK's default: centre the marker and open its info window
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    private void pan(float distanceX, float distanceY) {
        Projection projection = getProjection();
        Point center = projection.toScreenLocation(camera.target);
        setCamera(new CameraPosition(projection.fromScreen(center.x + distanceX, center.y + distanceY),
                camera.zoom, camera.tilt, camera.bearing));
    }

    private void startDrag(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null && marker.isDraggable()) {
            dragged = marker;
            if (onMarkerDragListener != null) {
                onMarkerDragListener.onMarkerDragStart(marker);
            }
        }
    }

    private boolean drag(MotionEvent event) {
        Marker marker = dragged;
        marker.setPosition(getProjection().fromScreen(event.getX(), event.getY()));
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragged = null;
            if (onMarkerDragListener != null) {
                onMarkerDragListener.onMarkerDragEnd(marker);
            }
        } else if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDrag(marker);
        }
        return true;
    }

    // The top visible marker whose image covers the point: highest z-index, then the one added last.
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        float density = density();
        Marker hit = null;
        float hitZIndex = 0.0f;
        for (Map.Entry<Marker, MarkerOptions> entry : markers.entrySet()) {
            MarkerOptions options = entry.getValue();
            if (!options.isVisible() || hit != null && options.getZIndex() < hitZIndex) {
                continue;
            }
            Bitmap image = options.getIcon() == null ? null : options.getIcon().getBitmap();
            float width = image == null ? PIN_WIDTH * density : image.getWidth();
            float height = image == null ? PIN_HEIGHT * density : image.getHeight();
            Point point = projection.toScreenLocation(options.getPosition());
            float left = point.x - options.getAnchorU() * width;
            float top = point.y - options.getAnchorV() * height;
            if (left <= x && x <= left + width && top <= y && y <= top + height) {
                hit = entry.getKey();
                hitZIndex = options.getZIndex();
            }
        }
        return hit;
    }
}
