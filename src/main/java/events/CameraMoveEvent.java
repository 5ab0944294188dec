package events;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Posted (sticky) when the live map's camera settled: the bounds in view, whether the vehicles
 * are asked for those bounds only, and whether to ask again at once.
 */
public class CameraMoveEvent {
    public final LatLngBounds bounds;
    public final boolean present;
    public final boolean force;

    public CameraMoveEvent(LatLngBounds bounds, boolean present, boolean force) {
        this.bounds = bounds;
        this.present = present;
        this.force = force;
    }
}
