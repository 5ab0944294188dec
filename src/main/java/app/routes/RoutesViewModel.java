/*
 * Loads the city's routes for the available vehicle types on a background thread, groups them by
 * type and maps each route id to its type. It also fetches per-route counts from a status
 * endpoint, retrying on failure, and writes them into the Route objects. The constructor starts
 * both streams and registers for selection events; onCleared undoes this and saves pageId.
 * VehicleTypeTabsFragment owns the instance, its child RouteListFragments share it, and fragments
 * edit favoriteRouteIds in place before setting it again.
 */
package app.routes;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.CompositeDisposable;

import android.util.SparseArray;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.core.math.MathUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import common.ArrayRes;

import events.RoutesSelectedEvent;

import retrofit2.Response;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.collection.LongSparseArray;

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
     * Filled in onRoutesLoaded and read by updateTabBadges to count favorites per tab.
     */
    public final LongSparseArray<Integer> routeTypes = new LongSparseArray<>();
    /**
     * Empty until onRoutesLoaded replaces it as a whole, so until then getRoutesOfType returns
     * empty lists and applyRouteOrder has nothing to update.
     */
    private SparseArray<List<Route>> routesByType = new SparseArray<>();
    public MutableLiveData<Boolean> routesLoaded = new MutableLiveData<>();
    public MutableLiveData<HashMap<Long, Integer>> routeOrderMap = new MutableLiveData<>();
    /**
     * Written by PageChangeListener and setupPager, clamped when it is read, and saved back to
     * preferences in onCleared.
     */
    public int pageId = AppPreferences.getLatestRouteTypeIndex();
    public final RefreshableLiveData<ArrayList<Long>> favoriteRouteIds;
    private final CompositeDisposable disposables = new CompositeDisposable();
    public final List<Integer> vehicleTypes;

    public RoutesViewModel() {
        ArrayList<Long> ids = AppPreferences.getSelectedRouteIds();
        // A stored selection that equals the city's default routes is shown as an empty selection;
        // any other stored list is used as it is.
        favoriteRouteIds = new RefreshableLiveData<>(ids.equals(CityBusApplication.getCurrentCity().getDefaultRoutes()) ? new ArrayList<>() : ids);

        // receive route selection events
        EventBus.getDefault().register(this);

        // The types follow the order of the resource array, and retainAll below keeps that order.
        vehicleTypes = UiUtils.toIntegerList(CityBusApplication.getInstance().getResources().getIntArray(ArrayRes.route_types));
        // include only types which are present in current city
        vehicleTypes.retainAll(CityBusApplication.getCityRepository().getRouteOrders());
        // fall back to type 1 so the pager is never empty
        if (vehicleTypes.isEmpty()) vehicleTypes.add(1);

        // The routes are built on the computation scheduler and delivered on the main thread,
        // where onRoutesLoaded sets LiveData. A failure is ignored, so routesLoaded stays unset
        // and the pager is never built. The status request that follows sends the time threshold
        // in whole seconds, using integer division, for example 90500 ms becomes 90.
        disposables.add(Observable.create(this::publishVehicleTypes)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRoutesLoaded, RoutesViewModel::ignoreRoutesError)
        );

        // fetch route status updates
        disposables.add(new ApiClient(Analytics.getApiUrl()).create(StatusApi.class)
                .getStatus(AppPreferences.getTimeFilterThresholdMs() / 1000)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(this::withRetry)
                .subscribe(this::applyStatusResponse, RoutesViewModel::ignoreStatusError)
        );
    }

    private void publishVehicleTypes(ObservableEmitter<SparseArray<List<Route>>> emitter) {
        // Emits one grouped SparseArray, keyed by vehicle type, for the filtered types.
        emitter.onNext(CityBusApplication.getCityRepository().getRoutesByOrder(null, vehicleTypes));
    }

    /**
     * Expects the loaded array to hold a list for every type in vehicleTypes. If the status
     * response came first, its stored map is applied now, because applyRouteOrder then ran over
     * the still-empty routesByType. Setting routesLoaded last lets setupPager see both the routes
     * and the counts.
     */
    private void onRoutesLoaded(SparseArray loadedRoutes) {
        routesByType = loadedRoutes;

        for (Integer routeType : vehicleTypes) {
            for (Route route : routesByType.get(routeType))
                routeTypes.put(route.getId(), routeType);
        }

        HashMap<Long, Integer> routeOrderMap = this.routeOrderMap.getValue();
        if (routeOrderMap != null && !routeOrderMap.isEmpty()) applyRouteOrder(routeOrderMap);
        routesLoaded.setValue(Boolean.TRUE);
    }

    /**
     * Load failures are swallowed; the only visible effect is that routesLoaded never becomes
     * true.
     */
    private static void ignoreRoutesError(Throwable e) {
    }

    /**
     * One RetryPolicy serves this subscription. Each of the first three errors triggers a
     * resubscribe after 3 seconds, and the fourth error reaches ignoreStatusError, so there are at
     * most four requests.
     */
    private ObservableSource withRetry(Observable errors) {
        return errors
                .flatMap(new RetryPolicy(this))
                .delay(3L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Non-success responses are dropped. The counts are written into the routes before
     * routeOrderMap is published, so refreshRouteOrder rebinds rows that already carry the new
     * values.
     */
    private void applyStatusResponse(Response<HashMap<Long, Integer>> response) {
        if (response.isSuccessful()) {
            UiUtils.checkResponse(response);

            HashMap<Long, Integer> orderMap = response.body();
            if (orderMap != null && !orderMap.isEmpty()) {
                applyRouteOrder(orderMap);
                routeOrderMap.setValue(orderMap);
            }
        }
    }

    private static void ignoreStatusError(Throwable e) {
    }

    /**
     * Routes without an entry keep their previous count. Example: the map {12 → 5} sets route 12's
     * count to 5 in whichever type list holds it.
     */
    private void applyRouteOrder(HashMap<Long, Integer> routeOrderMap) {
        for (int i = 0; i < routesByType.size(); i++) {
            for (Route route : routesByType.valueAt(i)) {
                if (routeOrderMap.containsKey(route.getId())) {
                    route.setCount(routeOrderMap.get(route.getId()));
                }
            }
        }
    }

    Integer currentVehicleType() {
        // vehicleTypes always holds at least one type, so the upper bound is never negative.
        // Example: pageId 7 with 3 types uses index 2.
        int index = MathUtils.clamp(pageId, 0, vehicleTypes.size() - 1);
        return vehicleTypes.get(index);
    }

    /**
     * Returns the loaded list itself, or a new empty list when the type has none.
     */
    public List<Route> getRoutesOfType(int routeType) {
        List<Route> routes = routesByType.get(routeType);
        if (routes == null) routes = new ArrayList<>();
        return routes;
    }

    @Override
    protected void onCleared() {
        // Undoes the constructor: it unregisters from events, saves the last page and disposes
        // both streams.
        EventBus.getDefault().unregister(this);
        AppPreferences.setLatestRouteTypeIndex(pageId);
        disposables.clear();

        super.onCleared();
    }

    /**
     * Copies the ids from the event into a new list, so later in-place edits by the fragments do
     * not touch the event's collection.
     */
    @Subscribe
    public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
        favoriteRouteIds.setValue(new ArrayList<>(event.getRouteIds()));
    }

    /**
     * Because the call returns Response, HTTP error statuses arrive in applyStatusResponse as
     * values, while network failures go to retryWhen.
     */
    private interface StatusApi {
        @POST("update/status/?v=3700")
        Observable<Response<HashMap<Long, Integer>>> getStatus(@Query("t") int thresholdSec);
    }
}
