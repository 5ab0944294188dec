package ads;

import androidx.core.content.ContextCompat;

import res.ColorIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.collection.LongSparseArray;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;

public class RouteCache {

    private final LongSparseArray<Route> routeCache = new LongSparseArray<>();
    private final CityRepository routeSource;

    public RouteCache(CityRepository repository) {
        routeSource = repository;
    }

    /**
     * A null route from routeSource is never passed to routeCache.put.
     */
    public Route getRoute(Long id) {
        Route route;
        if (routeCache.indexOfKey(id) < 0) {
            route = routeSource.getRoute(id);
            if (route != null) {
                // c is -1 when no permanent color is stored. The permanent index is set only for c
                // >= 0, but setColors receives c either way.
                int c = AppPreferences.getRouteColor(id);
                if (c >= 0) {
                    route.setPermanentColorIndex(c);
                }
                route.setColors(ContextCompat.getColor(CityBusApplication.getInstance(), ColorIds.route_default), c);
                routeCache.put(id, route);
            }
        } else {
            route = routeCache.get(id);
        }
        return route;
    }

    public void clear() {
        routeCache.clear();
    }

    /**
     * The list passed in is left as it is. The selection is
     * saved only if at least one pruned id is still selected.
     */
    public void pruneRoutes(List<Long> ids) {
        for (Long id : ids) {
            routeCache.remove(id);
        }
        ArrayList<Long> selectedRoutes = CityBusApplication.getInstance().getSelectedRoutes();
        if (!Collections.disjoint(ids, selectedRoutes))
            CityBusApplication.getInstance().saveSelectedRoutes(selectedRoutes);
    }
}
