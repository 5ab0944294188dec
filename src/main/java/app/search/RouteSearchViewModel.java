/*
 * Finds journeys between two map points. Stops within the search radius of each point are
 * gathered, and routes serving both ends become direct journeys. When fewer than two direct
 * journeys exist, one-transfer journeys are built from route segments that leave the start stops
 * and reach the end stops. search runs this off the main thread and posts the sorted list to
 * routesResult, while resolveStop fills fromName or toName from a point. fromPoint and toPoint
 * must both be set before search, or the result is empty, and every subscription lives in one
 * CompositeDisposable cleared with the ViewModel.
 */
package app.search;

import com.google.maps.android.SphericalUtil;

import io.reactivex.Observable;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.collection.LongSparseArray;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Journey;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteTimetable;
import ua.in.citybus.model.Stop;

import ads.AppPreferences;
import ads.CityRepository;
import ads.RefreshableLiveData;
import ads.UiUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class RouteSearchViewModel extends ViewModel {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CityRepository service;
    /**
     * Read once at construction, so a radius changed later in preferences does not reach this
     * instance.
     */
    private final int searchRadius;
    MutableLiveData<List<Journey>> routesResult = new MutableLiveData<>();
    MutableLiveData<LatLng> fromPoint = new MutableLiveData<>();
    MutableLiveData<LatLng> toPoint = new MutableLiveData<>();
    RefreshableLiveData<String> fromName = new RefreshableLiveData<>("");
    RefreshableLiveData<String> toName = new RefreshableLiveData<>("");
    RefreshableLiveData<Boolean> loading = new RefreshableLiveData<>(false);

    public RouteSearchViewModel() {
        searchRadius = AppPreferences.getSearchRadius();
        service = CityBusApplication.getCityRepository();
    }

    /**
     * Keeps at most one journey per route. For every from/to stop pair the route serves in a
     * usable direction, the pair with the smallest getDistance() wins.
     */
    private List<Journey> findDirectRoutes(List<Stop> stopsFrom, List<Stop> stopsTo) {
        ArrayList<Long> commonRoutes = commonRouteIds(stopsFrom, stopsTo);
        LongSparseArray<Journey> routeMap = new LongSparseArray<>();
        final Set<String> routeFilter = AppPreferences.getSearchVehicleTypes();
        // An empty filter allows no vehicle types, so nothing is searched.
        if (commonRoutes.isEmpty() || routeFilter.isEmpty()) return UiUtils.toList(routeMap);

        for (Route route : service.getFilteredRoutes(commonRoutes, routeFilter)) {
            RouteTimetable stopCollection = route.getStopCollection();
            for (int i = 0; i < stopsFrom.size(); i++) {
                Stop stop1 = stopsFrom.get(i);
                if (!stopCollection.hasStop(stop1.getId())) continue;

                for (int j = 0; j < stopsTo.size(); j++) {
                    Stop stop2 = stopsTo.get(j);
                    if (!stopCollection.hasStop(stop2.getId())) continue;

                    // 0 means the route does not lead from stop1 to stop2
                    byte direction = stopCollection.directionBetween(stop1.getId(), stop2.getId());
                    if (direction == 0) continue;

                    Journey journey = new Journey(route, stop1, stop2, direction);
                    long key = route.getId();
                    // Strict less-than keeps the first pair found on ties; for example, pairs with
                    // distances 300 then 250 on the same route leave the 250 journey.
                    if (routeMap.indexOfKey(key) < 0 || journey.getDistance() < routeMap.get(key).getDistance()) {
                        routeMap.put(key, journey);
                    }
                }
            }
        }
        return UiUtils.toList(routeMap);
    }

    /**
     * Intersects the route ids of all from-stops with those of all to-stops; the returned order
     * follows the HashSet.
     */
    private ArrayList<Long> commonRouteIds(List<Stop> stopsFrom, List<Stop> stopsTo) {
        Set<Long> routeSet1 = new HashSet<>(), routeSet2 = new HashSet<>();
        for (int i = 0; i < stopsFrom.size(); i++) {
            routeSet1.addAll(stopsFrom.get(i).getRouteIds());
        }
        for (int i = 0; i < stopsTo.size(); i++) {
            routeSet2.addAll(stopsTo.get(i).getRouteIds());
        }
        routeSet1.retainAll(routeSet2); // common routes
        return new ArrayList<>(routeSet1);
    }

    /**
     * Picks the transfer-stop pair with the lowest cost: riding segment1 to stop1, walking the
     * straight-line metres to stop2, then riding segment2 to its stop. Travel times are divided by
     * 8 before the walk is added, so times 400 and 240 with a 150 m walk cost 50 + 150 + 30 = 230.
     * Returns null when no pair lies within searchRadius.
     */
    private Journey findTransfer(RouteSegment segment1, RouteSegment segment2) {
        List<Stop> stops1 = service.getSortedStops(segment1.stopIds);
        List<Stop> stops2 = service.getSortedStops(segment2.stopIds);
        RouteTimetable timetable1 = segment1.route.getStopCollection();
        RouteTimetable timetable2 = segment2.route.getStopCollection();
        long start1 = segment1.stop.getId();
        long start2 = segment2.stop.getId();

        double minCost = Double.MAX_VALUE;
        Stop transferA = null, transferB = null;
        // Index 0 of stops1 and the last index of stops2 are skipped. With fewer than two stops in
        // either list no pair is tried, and null is returned.
        for (int i = 1, s1Size = stops1.size(); i < s1Size; i++) {
            Stop stop1 = stops1.get(i);
            for (int j = 0, s2Size = stops2.size() - 1; j < s2Size; j++) {
                Stop stop2 = stops2.get(j);
                double distance = SphericalUtil.computeDistanceBetween(stop1.getLatLng(), stop2.getLatLng());
                // Pairs more than searchRadius metres apart are skipped before any travel time is
                // computed.
                if (distance > searchRadius) continue;

                double timeForwardD = timetable1.travelTime(start1, stop1.getId(), segment1.direction,
                        segment1.route.getLength(segment1.direction));

                double timeBackwardD =
                        timetable2.travelTime(stop2.getId(), start2, segment2.direction, segment2.route
                                .getLength(segment2.direction));
                double totalCost = timeForwardD / 8d + distance + timeBackwardD / 8d;
                if (totalCost < minCost) {
                    transferA = stop1;
                    transferB = stop2;
                    minCost = totalCost;
                }
            }
        }

        return transferA != null ? new Journey(
                segment1.route, segment2.route,
                segment1.stop, transferA, transferB, segment2.stop,
                segment1.direction, segment2.direction) : null;
    }

    /**
     * Tries every from-segment against every to-segment, so the work grows with their product;
     * each pair adds at most one journey.
     */
    private List<Journey> findTransferRoutes(List<Stop> from, List<Stop> to, long skipRoute) {
        List<Journey> journeys = new ArrayList<>();
        final Set<String> routeFilter = AppPreferences.getSearchVehicleTypes();
        // A union, not an intersection, because a transfer needs a route at each end rather than
        // one shared route.
        Set<Long> routeIdSet = new HashSet<>();
        for (int i = 0; i < from.size(); i++) {
            routeIdSet.addAll(from.get(i).getRouteIds());
        }
        for (int i = 0; i < to.size(); i++) {
            routeIdSet.addAll(to.get(i).getRouteIds());
        }
        // if we already found a direct route, exclude it from transfers
        routeIdSet.remove(skipRoute);

        List<Route> allRoutes = service.getFilteredRoutes(new ArrayList<>(routeIdSet), routeFilter);
        // A null result from getFilteredRoutes yields an empty list.
        if (allRoutes != null) {
            LongSparseArray<Route> routeMap = new LongSparseArray<>(allRoutes.size());
            for (Route route : allRoutes) routeMap.put(route.getId(), route);
            List<RouteSegment> fromSegments = buildSegments(from, routeMap, true, skipRoute);
            List<RouteSegment> toSegments = buildSegments(to, routeMap, false, skipRoute);
            for (int i = 0; i < fromSegments.size(); i++) {
                RouteSegment currentSegment = fromSegments.get(i);
                for (int j = 0; j < toSegments.size(); j++) {
                    Journey transferJourney =
                            findTransfer(currentSegment, toSegments.get(j));
                    if (transferJourney != null) journeys.add(transferJourney);
                }
            }
        }

        return journeys;
    }

    /**
     * With forward true, each route direction is cut from the stop to its end, for boarding; with
     * false, it is cut from its start to the stop, for alighting.
     */
    private List<RouteSegment> buildSegments(List<Stop> stops, LongSparseArray<Route> routes,
                                             boolean forward, long excludeId) {
        List<RouteSegment> segments = new ArrayList<>();
        for (Stop stop : stops) {
            for (long rid : stop.getRouteIds()) {
                Route route = routes.get(rid);
                if (rid == excludeId || route == null) continue;
                final RouteTimetable stopCollection = route.getStopCollection();
                // Both directions, 1 and 2, of every route through every stop are tried.
                for (byte direction = 1; direction <= 2; direction++) {
                    ArrayList<Long> stopIds = stopCollection.getIds(direction);
                    // For routes where hasMissingLength is true, alighting uses the last
                    // occurrence of the stop; otherwise the first occurrence is used.
                    int indexOfStop =
                            route.hasMissingLength() && !forward ? stopIds.lastIndexOf(stop
                                    .getId()) : stopIds.indexOf(stop.getId());
                    // A stop at the end when boarding, or at the start when alighting, would leave
                    // a single-stop segment, so it is skipped. For example, with ids [10,20,30]
                    // and stop 30, forward index 2 is skipped, while backward gives [10,20,30].
                    final boolean startsOrEndsAtStop = (forward ?
                            indexOfStop == stopIds.size() - 1 : indexOfStop == 0);
                    if (indexOfStop < 0 || startsOrEndsAtStop) continue;

                    // subList returns a view of stopIds, not a copy.
                    List<Long> partial = forward ?
                            stopIds.subList(indexOfStop, stopIds.size()) :
                            stopIds.subList(0, indexOfStop + 1);
                    segments.add(new RouteSegment(route, direction, partial, stop));
                }
            }
        }
        // Sorting groups segments by route id and then direction, cheapest first, which the pass
        // below relies on.
        Collections.sort(segments);
        // keep only the cheapest segment per route and direction
        for (int i = 0; i < segments.size() - 1; i++) {
            RouteSegment current = segments.get(i);
            RouteSegment next = segments.get(i + 1);
            if (current.route.equals(next.route) && current.direction == next.direction) {
                // After a removal, i-- compares the same current segment against the new next one,
                // so runs of three or more collapse to the first.
                segments.remove(i + 1);
                i--;
            }
        }
        return segments;
    }

    /**
     * whichStop 0 sets fromName and any other value sets toName; lookup errors go to logError.
     */
    void resolveStop(LatLng point, final int whichStop) {
        disposables.add(UiUtils.resolveLocationName(point).subscribe(
                stopName -> setStopName(whichStop, stopName), RouteSearchViewModel::logError));
    }

    private void setStopName(int whichStop, String stopName) {
        (whichStop == 0 ? fromName : toName).setValue(stopName);
    }

    void search() {
        // Runs loadRoutes on the computation scheduler and delivers on the main thread; errors
        // only print a stack trace and leave routesResult unchanged.
        disposables.add(Observable.fromCallable(this::loadRoutes).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::publishRoutes, Throwable::printStackTrace));
    }

    private List loadRoutes() {
        List<Journey> journeyList = new ArrayList<>(0);
        if (fromPoint.getValue() != null && toPoint.getValue() != null) {
            List<Stop> stopsFrom = service.getNearbyStops(fromPoint.getValue(), searchRadius);
            List<Stop> stopsTo = service.getNearbyStops(toPoint.getValue(), searchRadius);
            if (!stopsFrom.isEmpty() && !stopsTo.isEmpty()) {
                journeyList = findDirectRoutes(stopsFrom, stopsTo);
                // Transfers are searched only when there are zero or one direct results. With one,
                // its route is excluded from transfers; with none, skipRoute is 0.
                if (journeyList.size() < 2) {
                    long skipRoute = journeyList.isEmpty() ? 0 : journeyList.get(0).getRouteA()
                            .getId();
                    journeyList.addAll(findTransferRoutes(stopsFrom, stopsTo, skipRoute));
                }
            }
        }
        // Direct and transfer journeys are merged into one order by Journey's compareTo.
        Collections.sort(journeyList);
        return journeyList;
    }

    private void publishRoutes(List result) {
        //noinspection unchecked
        routesResult.setValue(result);
        loading.setValue(true);
    }

    @Override
    protected void onCleared() {
        // Cancels pending searches and name lookups so none of them posts into a cleared
        // ViewModel.
        disposables.clear();
        super.onCleared();
    }

    private static void logError(Throwable e) {
        // failures to resolve a point name are ignored
    }

    /**
     * Part of one route in one direction, held as a list of stop ids and tied to the nearby stop
     * it starts or ends at.
     */
    private static class RouteSegment implements Comparable<RouteSegment> {
        Route route;
        byte direction;
        List<Long> stopIds;
        Stop stop;

        RouteSegment(Route route, byte direction, List<Long> stopIds, Stop stop) {
            this.route = route;
            this.direction = direction;
            this.stopIds = stopIds;
            this.stop = stop;
        }

        @Override
        public int compareTo(RouteSegment o) {
            if (this.route.getId() != o.route.getId()) {
                return Long.compare(route.getId(), o.route.getId());
            }
            // Directions are 1 or 2 as built by buildSegments, so the subtraction cannot overflow.
            if (this.direction != o.direction) return this.direction - o.direction;
            return Double.compare(this.computeCost(), o.computeCost());
        }

        /**
         * Travel time from the first to the last stop divided by 8, plus the stop's getDistance();
         * for example, 800 and 120 give 220. buildSegments always leaves at least two ids in
         * stopIds.
         */
        double computeCost() {
            final RouteTimetable stopCollection = route.getStopCollection();

            return stopCollection.travelTime(stopIds.get(0), stopIds.get(stopIds.size()
                    -1), direction, route
                    .getLength(direction)) / 8d + stop.getDistance();
        }
    }
}
