package events;

import java.util.List;

/**
 * Posted when a city's data changed these routes.
 */
public class RoutesUpdatedEvent {
    private final List<Long> routeIds;

    public RoutesUpdatedEvent(List<Long> routeIds) {
        this.routeIds = routeIds;
    }

    public List<Long> getRouteIds() {
        return routeIds;
    }
}
