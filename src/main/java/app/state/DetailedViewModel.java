/*
 * Polls a server for arrival data of the routes on show, merges each response into routeMap and
 * reports progress as StatusEvent codes on EventBus. Handlers and setters share one pattern: when
 * polling is active they cancel it, change state and start again, and otherwise they only change
 * state. startUpdate waits out the rest of a 10-second window unless dataStale is set, then
 * repeats the request 10 s after each success and 3.5 s after each error.
 */
package app.state;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import androidx.lifecycle.ViewModel;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.core.math.MathUtils;

import ads.Analytics;
import ads.AppPreferences;
import ads.RefreshableLiveData;
import ads.UiUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.android.gms.maps.model.LatLngBounds;

import events.CameraMoveEvent;
import events.ConfigChangedEvent;
import events.RoutesSelectedEvent;
import events.StatusEvent;

import retrofit2.Response;

import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.ArrivalData;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteArrival;
import ua.in.citybus.model.Stop;
import ua.in.citybus.networking.ApiClient;

public class DetailedViewModel extends ViewModel {
  /**
   * Keyed by ArrivalData id, not route id.
   */
  public ArrayMap<Long, RouteArrival> routeMap = new ArrayMap<>();

  private final CompositeDisposable disposables = new CompositeDisposable();
  /**
   * Route ids sent with the current request; routes of a new selection that are not all in here
   * have no data yet, so callers set dataStale.
   */
  private final Set<Long> visibleRouteIds = new ArraySet<>();

  private final ApiClient apiClient;
  private DetailsApi api;

  private ArraySet<Long> selectedRouteIds = new ArraySet<>();
  private List<Long> selectedStopRouteIds = Collections.emptyList();
  private final BoundsFilter filter = new BoundsFilter();
  private boolean fullView;
  /**
   * When set, the next startUpdate fetches with no delay, and startUpdate clears it once it
   * schedules a request.
   */
  private boolean dataStale;
  private boolean active;
  private long lastFetchTime = 0;
  private long lastUpdateTime;

  public RefreshableLiveData<Long> elapsedMs = new RefreshableLiveData<>(0L);

  public DetailedViewModel() {
    super();
    // Paired with EventBus.getDefault().unregister(this) in onCleared.
    EventBus.getDefault().register(this);

    apiClient = new ApiClient(Analytics.getApiUrl());
    api = this.apiClient.create(DetailsApi.class);
    this.lastUpdateTime = System.currentTimeMillis();
  }

  private void updateElapsed() {
    long now = System.currentTimeMillis();
    // lastUpdateTime plus the shown value is the time of the previous call. Example: with
    // lastUpdateTime 0 and 10,000 shown, now 75,000 leaves a gap of 65,000 and resets, while now
    // 30,000 leaves 20,000 and shows 30,000.
    if (now - (this.lastUpdateTime + elapsedMs.getValue().longValue()) > 60000) {
      this.lastUpdateTime = now;
      elapsedMs.setValue(0L);
    } else {
      elapsedMs.setValue(now - this.lastUpdateTime);
    }
  }

  /**
   * Runs on every subscription, including each one made by repeatWhen and retryWhen, so status 1
   * comes before every request.
   */
  private static void postLoadingStarted(Disposable disposable) {
    EventBus.getDefault().post(new StatusEvent(1));
  }

  private static void postTimeout(Throwable e) {
    new StringBuilder().append("DetailedViewUpdater startUpdate: ").append(e.toString());
    EventBus.getDefault().post(new StatusEvent(408));
  }

  /**
   * Each completion of the request is held 10 s and then resubscribes, which gives one poll every
   * 10 s plus the request time.
   */
  private static ObservableSource delayRepeat(Observable requestObservable) {
    return requestObservable
        .delay(10000, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Each error is held 3.5 s and then resubscribes; the handler itself never fails, so request
   * errors are retried without limit.
   */
  private static ObservableSource delayRetry(Observable requestObservable) {
    return requestObservable
        .delay(3500, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * doOnSubscribe and doOnError sit upstream of repeatWhen and retryWhen so that they fire on
   * every attempt, not just once.
   */
  private static ObservableSource<Response<List<ArrivalData>>> fetchDetails(Observable<Response<List<ArrivalData>>> requestObservable, Integer tick) {
    return requestObservable
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(DetailedViewModel::postLoadingStarted)
        .doOnError(DetailedViewModel::postTimeout)
        .repeatWhen(DetailedViewModel::delayRepeat)
        .retryWhen(DetailedViewModel::delayRetry);
  }

  private void handleResponse(Response<List<ArrivalData>> response) {
    // Any non-success HTTP status is reported as 503, and updateElapsed runs in both branches.
    if (response.isSuccessful()) {
      UiUtils.checkResponse(response);
      // lastFetchTime is read before it is set, so only the first success after a reset asks for
      // the placeholder.
      updateRoutes(response.body(), this.lastFetchTime == 0);
      this.lastFetchTime = System.currentTimeMillis();
    } else {
      EventBus.getDefault().post(new StatusEvent(503));
    }

    updateElapsed();
  }

  private static void logError(Throwable e) {
    new StringBuilder().append("DetailedViewUpdater startUpdate: ").append(e.toString());
  }

  private void resetVisibleRoutes() {
    visibleRouteIds.clear();
    if (!this.fullView) {
      visibleRouteIds.addAll(this.selectedRouteIds);
    }
    visibleRouteIds.addAll(this.selectedStopRouteIds);
  }

  @Subscribe
  public void onBoundsChangedEvent(CameraMoveEvent event) {
    // A reset is needed when bounds were set before and the event now has none. Present bounds
    // restart polling only when forced; otherwise they are stored for the next start.
    boolean requiresReset = (this.filter.minLat != null && !event.present);
    boolean updateRoutes = event.present && event.force || requiresReset;
    if (event.present && event.force) this.dataStale = true;

    if (active && updateRoutes) {
      cancelUpdate();
      this.filter.setBounds(event.present ? event.bounds : null);
      startUpdate();
    } else {
      this.filter.setBounds(event.present ? event.bounds : null);
    }
  }

  @Override
  protected void onCleared() {
    EventBus.getDefault().unregister(this);
    cancelUpdate();
    super.onCleared();
  }

  @Subscribe
  public void onConfigChangedEvent(ConfigChangedEvent event) {
    String apiUrl = Analytics.getApiUrl();
    if (!apiUrl.equals(this.apiClient.getBaseUrl())) {
      // A paused model only marks the data stale, and its next start fetches at once.
      boolean wasActive = this.active;
      cancelUpdate();
      this.apiClient.setBaseUrl(apiUrl);
      this.api = this.apiClient.create(DetailsApi.class);
      this.dataStale = true;
      if (wasActive) startUpdate();
    }
  }

  @Subscribe(sticky = true)
  public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
    ArrayList<Long> routeIds = event.getRouteIds();
    // Order is ignored, so {1,2} and [2,1] count as the same selection. Only a change outside full
    // view restarts, because full view leaves selected routes out of the request.
    if (this.selectedRouteIds.size() != routeIds.size() || !this.selectedRouteIds.containsAll(routeIds)) {
      if (!this.visibleRouteIds.containsAll(routeIds)) {
        this.dataStale = true;
      }
      if (this.active && !this.fullView) {
        cancelUpdate();
        this.selectedRouteIds = new ArraySet<>(routeIds);
        startUpdate();
      } else {
        this.selectedRouteIds = new ArraySet<>(routeIds);
      }
    } else {
      this.selectedRouteIds = new ArraySet<>(routeIds);
    }
  }

  public void setRefreshEnabled(boolean enabled) {
    setFullView(enabled);
    // setFullView already restarts an active poll, so this call returns at once then and only
    // starts an idle one.
    startUpdate();
  }

  public void updateRoutes(List<ArrivalData> routeList, boolean showPlaceholder) {
    // No routes fetched
    if (routeList == null || routeList.isEmpty()) {
      EventBus.getDefault().post(new StatusEvent(204));
      return;
    }

    // Add new routes and update existing ones.
    Set<Long> routesToRemove = new HashSet<>(this.routeMap.keySet());

    for (ArrivalData update : routeList) {
      Long arrivalId = update.getId();
      Route route;
      RouteArrival arrival = this.routeMap.get(arrivalId);
      // A new arrival is only added when its route is in the repository; otherwise it is skipped
      // this time.
      if (arrival == null) {
        route = CityBusApplication.getInstance().getRouteRepository().getRoute(update.getRouteId());
        if (route != null) {
          arrival = new RouteArrival(update);
          arrival.setRoute(route);
          this.routeMap.put(arrivalId, arrival);
        }
      } else if (arrival.getRoute().getId() != update.getRouteId()) {
        // Route changed
        route = CityBusApplication.getInstance().getRouteRepository().getRoute(update.getRouteId());
        if (route != null) {
          arrival = new RouteArrival(update);
          arrival.setRoute(route);
          this.routeMap.put(arrivalId, arrival);
        } else {
          arrival = null;
          this.routeMap.remove(arrivalId);
        }
        routesToRemove.remove(arrivalId);
      } else {
        if (arrival.getVersion() != update.getVersion()) {
          arrival.setChanged(true);
        }
        routesToRemove.remove(arrivalId);
      }

      if (arrival != null) {
        // New, replaced and kept arrivals all take the update's values, and any arrival flagged
        // stale is then reloaded.
        arrival.updateFrom(update);
        if (arrival.isStale()) {
          arrival.reload();
        }
      }
    }

    // Mark routes missing from this update as stale and drop those
    // older than the time threshold.
    int timeThreshold = AppPreferences.getTimeFilterThresholdMs();
    for (Long id : routesToRemove) {
      RouteArrival arrival = this.routeMap.get(id);
      if (arrival != null) {
        arrival.setStale(true);
        // Example with a 60,000 ms threshold: an arrival fetched 90 s ago is dropped, while one
        // fetched 30 s ago stays but is flagged stale.
        if (UiUtils.now() - arrival.getFetchedAt() > timeThreshold) {
          this.routeMap.remove(id);
        }
      }
    }

    EventBus.getDefault().post(new StatusEvent(200, showPlaceholder));
  }

  public void pause() {
    cancelUpdate();
  }

  public void forceRefresh() {
    cancelUpdate();
    this.dataStale = true;
    startUpdate();
  }

  // Returns the stale flag left after restarting an active update, false otherwise.
  public boolean updateStopRoutes(Stop selectedStop) {
    List<Long> stopRoutes = selectedStop == null
        ? Collections.emptyList()
        : selectedStop.getRouteIds();
    if (!stopRoutes.equals(this.selectedStopRouteIds)) {
      if (!this.visibleRouteIds.containsAll(stopRoutes)) {
        this.dataStale = true;
      }

      if (this.active) {
        cancelUpdate();
        this.selectedStopRouteIds = stopRoutes;
        startUpdate();
        // startUpdate clears dataStale whenever it schedules a request, so this is true only when
        // the flag was set and there were no routes or bounds to fetch.
        return dataStale;
      } else {
        this.selectedStopRouteIds = stopRoutes;
      }
    }

    return false;
  }

  public void setFullView(boolean fullView) {
    if (this.fullView && !fullView) {
      // Leaving full view clears lastFetchTime so that the next response asks for a placeholder.
      // It also forces a fetch when the selected routes were missing from the request or bounds
      // are set, since full view leaves bounds out.
      this.lastFetchTime = 0;
      if (!this.visibleRouteIds.containsAll(this.selectedRouteIds) || this.filter.minLat != null) {
        this.dataStale = true;
      }
    }
    if (this.active) {
      cancelUpdate();
      this.fullView = fullView;
      startUpdate();
    } else {
      this.fullView = fullView;
    }
  }

  public void startUpdate() {
    // Start only when not already running.
    if (this.active) return;
    // active is set even when nothing is fetched, so a later change must pass through cancelUpdate
    // before a new start takes effect.
    resetVisibleRoutes();
    this.active = true;
    if (!this.visibleRouteIds.isEmpty() || this.filter.minLat != null) {
      // Built once and resubscribed by every repeat, so its routes and bounds stay fixed until the
      // next restart; Retrofit's RxJava adapter makes a new call for each subscription.
      Observable<Response<List<ArrivalData>>> routeFetch =
          this.api.fetchUpdates(
              this.visibleRouteIds,
              this.fullView ? null : this.filter.minLat,
              this.fullView ? null : this.filter.minLng,
              this.fullView ? null : this.filter.maxLat,
              this.fullView ? null : this.filter.maxLng);

      long delay = 0;
      if (!this.dataStale) {
        // Example: a last fetch 4 s ago gives 10,000 - 4,000 = 6,000 ms of delay, and a
        // lastFetchTime of 0 gives a large negative difference that clamps to 0.
        long difference = 10000 - (System.currentTimeMillis() - this.lastFetchTime);
        delay = MathUtils.clamp(difference, 0, 10000);
      }

      if (delay > 0) {
        EventBus.getDefault().post(new StatusEvent(200));
      }
      this.dataStale = false;

      disposables.add(
          Observable.just(0)
              .subscribeOn(Schedulers.io())
              .delay(delay, TimeUnit.MILLISECONDS)
              .observeOn(AndroidSchedulers.mainThread())
              .flatMap(tick -> fetchDetails(routeFetch, tick))
              .subscribe(this::handleResponse, DetailedViewModel::logError));
    }
  }

  public void cancelUpdate() {
    this.active = false;
    disposables.clear();
  }

  static class BoundsFilter {
    String minLat;
    String minLng;
    String maxLat;
    String maxLng;

    /**
     * Locale.US keeps the dot as decimal separator, so 50.4501234 becomes "50.45012". Null bounds
     * set all four fields to null, and a null minLat is the no-bounds test used elsewhere.
     */
    void setBounds(LatLngBounds bounds) {
      boolean present = bounds != null;
      this.minLat = present ? String.format(Locale.US, "%.5f", bounds.northeast.latitude) : null;
      this.minLng = present ? String.format(Locale.US, "%.5f", bounds.northeast.longitude) : null;
      this.maxLat = present ? String.format(Locale.US, "%.5f", bounds.southwest.latitude) : null;
      this.maxLng = present ? String.format(Locale.US, "%.5f", bounds.southwest.longitude) : null;
    }
  }

  private interface DetailsApi {
    /**
     * Retrofit repeats r[] once per route id and leaves out any null query, so full view and
     * missing bounds send no n, e, s or w.
     */
    @POST("update?v=3700")
    Observable<Response<List<ArrivalData>>> fetchUpdates(
        @Query(value = "r[]", encoded = true) Collection<Long> routeIds,
        @Query("n") String minLat,
        @Query("e") String minLng,
        @Query("s") String maxLat,
        @Query("w") String maxLng
    );
  }
}
