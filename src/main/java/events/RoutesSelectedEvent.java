/*
 * Carries route IDs; the constructor keeps the caller's list itself, and the getter hands back
 * that same list.
 */
package events;

import java.util.ArrayList;

/**
 * Posted when the selected routes change.
 */
public class RoutesSelectedEvent {
    private final ArrayList<Long> routeIds;

    public RoutesSelectedEvent(ArrayList<Long> routeIds) {
        this.routeIds = routeIds;
    }

    public ArrayList<Long> getRouteIds() {
        return routeIds;
    }
}
