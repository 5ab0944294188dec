package app.routes;

import S3.h_2;
import S3.i_2;
import S3.k_2;

import W3.a_2;

import android.util.SparseArray;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.t_2;

import b5.m_2;

import common.ArrayRes;

import events.RoutesSelectedChangedEvent;

import i5.o_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import l.d_2;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.networking.ApiClient;

import ads.Analytics;
import ads.AppPreferences;
import ads.RefreshableLiveData;
import ads.UiUtils;

/**
 * Caches routes and vehicle types.
 */
public class RoutesViewModel extends ViewModel {

    /**
     * Filled with each route id's vehicle type once routes load; tab badges read it.
     */
    public final d_2<Integer> routeTypes = new d_2<>();
    private SparseArray<List<Route>> routesByType = new SparseArray<>();
    public t_2<Boolean> routesLoaded = new t_2<>();
    public t_2<HashMap<Long, Integer>> routeOrderMap = new t_2<>();
    /**
     * Restored from preferences and may be out of range until setupPager adjusts it.
     */
    public int pageId = AppPreferences.getLatestRouteTypeIndex();
    public final RefreshableLiveData<ArrayList<Long>> favoriteRouteIds;
    private final a_2 disposables = new a_2();
    public final List<Integer> vehicleTypes;

    public RoutesViewModel() {
        ArrayList<Long> ids = AppPreferences.getSelectedRouteIds();
        // If the saved selection equals every route of the city, start with nothing selected.
        favoriteRouteIds = new RefreshableLiveData<>(ids.equals(CityBusApplication.getCurrentCity().getRouteIds()) ? new ArrayList<>() : ids);

        // receive route selection events
        b5.c_2.c().p(this);

        vehicleTypes = UiUtils.toList(CityBusApplication.getInstance().getResources().getIntArray(ArrayRes.route_types));
        // include only types which are present in current city
        vehicleTypes.retainAll(CityBusApplication.getCityRepository().getRouteTypes());
        // fall back to type 1 so the pager is never empty
        if (vehicleTypes.isEmpty()) vehicleTypes.add(1);

        // Errors are ignored, so on a failed load routesLoaded is never set and no pager gets
        // built.
        disposables.c(h_2.h(this::publishVehicleTypes)
                .R(l4.a_2.a())
                .F(V3.a_2.a())
                .O(this::onRoutesLoaded, RoutesViewModel::ignoreRoutesError)
        );

        // fetch route status updates
        disposables.c(new ApiClient(Analytics.getApiConfig()).create(StatusApi.class)
                .getStatus(AppPreferences.getTimeFilterThresholdMs() / 1000)
                .R(l4.a_2.b())
                .F(V3.a_2.a())
                .K(this::withRetry)
                .O(this::applyStatusResponse, RoutesViewModel::ignoreStatusError)
        );
    }

    private void publishVehicleTypes(i_2 emitter) {
        emitter.e(CityBusApplication.getCityRepository().getRoutesByType(null, vehicleTypes));
    }

    private void onRoutesLoaded(SparseArray loadedRoutes) {
        routesByType = loadedRoutes;

        // Only the kept vehicle types are walked, matching what publishVehicleTypes requested.
        for (Integer routeType : vehicleTypes) {
            for (Route route : routesByType.get(routeType))
                routeTypes.m(route.getId(), routeType);
        }

        // The status response may arrive before the routes, so its stored order is applied again
        // here.
        HashMap<Long, Integer> routeOrderMap = this.routeOrderMap.e();
        if (routeOrderMap != null && !routeOrderMap.isEmpty()) applyRouteOrder(routeOrderMap);
        routesLoaded.m(Boolean.TRUE);
    }

    private static void ignoreRoutesError(Throwable e) {
    }

    /**
     * Retry handler for the status request; RetryPolicy limits the number of attempts.
     */
    private k_2 withRetry(h_2 errors) {
        return errors
                .v(new RetryPolicy(this))
                .k(3L, TimeUnit.SECONDS)
                .F(V3.a_2.a());
    }

    /**
     * Only successful responses count; a null or empty order map leaves existing counts alone.
     */
    private void applyStatusResponse(f5.s_2<HashMap<Long, Integer>> response) {
        if (response.e()) {
            UiUtils.processResponse(response);

            HashMap<Long, Integer> orderMap = response.a();
            if (orderMap != null && !orderMap.isEmpty()) {
                // Counts go into the Route objects before publishing, so observers see the updated
                // routes.
                applyRouteOrder(orderMap);
                routeOrderMap.m(orderMap);
            }
        }
    }

    private static void ignoreStatusError(Throwable e) {
    }

    private void applyRouteOrder(HashMap<Long, Integer> routeOrderMap) {
        // Routes missing from the map keep their previous count.
        for (int i = 0; i < routesByType.size(); i++) {
            for (Route route : routesByType.valueAt(i)) {
                if (routeOrderMap.containsKey(route.getId())) {
                    route.setCount(routeOrderMap.get(route.getId()));
                }
            }
        }
    }

    Integer currentVehicleType() {
        // vehicleTypes is never empty, so the upper bound is at least 0.
        int index = u.a_2.c(pageId, 0, vehicleTypes.size() - 1);
        return vehicleTypes.get(index);
    }

    /**
     * Never returns null; an unknown type gets a new empty list that is not stored.
     */
    public List<Route> getRoutesOfType(int routeType) {
        List<Route> routes = routesByType.get(routeType);
        if (routes == null) routes = new ArrayList<>();
        return routes;
    }

    @Override
    protected void onCleared() {
        // Pairs with the registration in the constructor, so events stop reaching a cleared view
        // model.
        b5.c_2.c().r(this);
        // Saves the current tab so the next view model starts on it.
        AppPreferences.setLatestRouteTypeIndex(pageId);
        disposables.d();

        super.onCleared();
    }

    @m_2
    public void onRoutesSelectedChangedEvent(RoutesSelectedChangedEvent event) {
        favoriteRouteIds.m(event.getRouteIds());
    }

    /**
     * The threshold is sent in seconds; the caller divides the stored milliseconds by 1000.
     */
    private interface StatusApi {
        @o_2("update/status/?v=3700")
        h_2<f5.s_2<HashMap<Long, Integer>>> getStatus(@i5.t_2("t") int thresholdSec);
    }
}
