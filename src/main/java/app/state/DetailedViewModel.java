package app.state;

import S3.h_2;
import S3.k_2;

import androidx.lifecycle.ViewModel;

import ads.Analytics;
import ads.AppPreferences;
import ads.RefreshableLiveData;
import ads.UiUtils;

import b5.c_2;
import b5.m_2;

import com.google.android.gms.maps.model.LatLngBounds;

import events.BoundsChangedEvent;
import events.ConfigChangedEvent;
import events.RoutesSelectedEvent;
import events.StatusEvent;

import f5.s_2;

import i5.o_2;
import i5.t_2;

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
  public l.a_2<Long, RouteArrival> routeMap = new l.a_2<>();

  private final W3.a_2 disposables = new W3.a_2();
  private final Set<Long> visibleRouteIds = new l.b_2<>();

  private final ApiClient apiClient;
  private DetailsApi api;

  private l.b_2<Long> selectedRouteIds = new l.b_2<>();
  private List<Long> selectedStopRouteIds = Collections.emptyList();
  private final BoundsFilter filter = new BoundsFilter();
  private boolean fullView;
  private boolean dataStale;
  private boolean active;
  private long lastFetchTime = 0;
  private long lastUpdateTime;

  public RefreshableLiveData<Long> elapsedMs = new RefreshableLiveData<>(0L);

  public DetailedViewModel() {
    super();
    // Paired with c_2.c().r(this) in onCleared.
    c_2.c().p(this);

    apiClient = new ApiClient(Analytics.getApiUrl());
    api = this.apiClient.create(DetailsApi.class);
    this.lastUpdateTime = System.currentTimeMillis();
  }

  /**
   * Keeps elapsedMs as time since lastUpdateTime, but restarts the baseline once more than 60 s
   * pass beyond the stored value. For example, baseline 0, stored 5000 and now 70000 gives 65000,
   * so elapsed resets to 0. At now 50000 it becomes 50000.
   */
  private void updateElapsed() {
    long now = System.currentTimeMillis();
    if (now - (this.lastUpdateTime + elapsedMs.e().longValue()) > 60000) {
      this.lastUpdateTime = now;
      elapsedMs.m(0L);
    } else {
      elapsedMs.m(now - this.lastUpdateTime);
    }
  }

  private static void postLoadingStarted(W3.b_2 __) {
    c_2.c().k(new StatusEvent(1));
  }

  private static void postTimeout(Throwable e) {
    new StringBuilder().append("DetailedViewUpdater startUpdate: ").append(e.toString());
    c_2.c().k(new StatusEvent(408));
  }

  private static k_2 applyLongTimeout(h_2 requestObservable) {
    return requestObservable
        .k(10000, TimeUnit.MILLISECONDS)
        .F(V3.a_2.a());
  }

  private static k_2 applyShortTimeout(h_2 requestObservable) {
    return requestObservable
        .k(3500, TimeUnit.MILLISECONDS)
        .F(V3.a_2.a());
  }

  private static k_2 fetchDetails(h_2<s_2<List<ArrivalData>>> requestObservable, Integer initialDelay) {
    return requestObservable
        .R(l4.a_2.b())
        .F(V3.a_2.a())
        .q(DetailedViewModel::postLoadingStarted)
        .n(DetailedViewModel::postTimeout)
        .H(DetailedViewModel::applyLongTimeout)
        .K(DetailedViewModel::applyShortTimeout);
  }

  /**
   * lastFetchTime 0 marks the first successful response since construction or since leaving full
   * view, and only that one asks for a placeholder. A failed response leaves lastFetchTime as it
   * was.
   */
  private void handleResponse(s_2<List<ArrivalData>> response) {
    if (response.e()) {
      UiUtils.logResponse(response);
      updateRoutes(response.a(), this.lastFetchTime == 0);
      this.lastFetchTime = System.currentTimeMillis();
    } else {
      c_2.c().k(new StatusEvent(503));
    }

    updateElapsed();
  }

  private static void logError(Throwable e) {
    new StringBuilder().append("DetailedViewUpdater startUpdate: ").append(e.toString());
  }

  /**
   * In full view the selected routes are left out, while the selected stop's routes are always
   * included.
   */
  private void resetVisibleRoutes() {
    visibleRouteIds.clear();
    if (!this.fullView) {
      visibleRouteIds.addAll(this.selectedRouteIds);
    }
    visibleRouteIds.addAll(this.selectedStopRouteIds);
  }

  /**
   * Refetches only for forced bounds, or when bounds disappear while a filter is set. Other
   * changes are stored for the next start. Forced bounds mark data stale so the restart skips the
   * wait.
   */
  @m_2
  public void onBoundsChangedEvent(BoundsChangedEvent event) {
    boolean requiresReset = (this.filter.minLat != null && !event.present);
    boolean updateRoutes = event.present && event.force || requiresReset;
    if (event.present && event.force) this.dataStale = true;

    if (active && updateRoutes) {
      // startUpdate returns at once while active, so the update is cancelled first and the new
      // bounds are set before it reads them.
      cancelUpdate();
      this.filter.setBounds(event.present ? event.bounds : null);
      startUpdate();
    } else {
      this.filter.setBounds(event.present ? event.bounds : null);
    }
  }

  @Override
  protected void onCleared() {
    c_2.c().r(this);
    cancelUpdate();
    super.onCleared();
  }

  /**
   * Only a changed base URL rebuilds the API and forces an immediate fetch.
   */
  @m_2
  public void onConfigChangedEvent(ConfigChangedEvent event) {
    String apiUrl = Analytics.getApiUrl();
    if (!apiUrl.equals(this.apiClient.getBaseUrl())) {
      cancelUpdate();
      this.apiClient.setBaseUrl(apiUrl);
      this.api = this.apiClient.create(DetailsApi.class);
      this.dataStale = true;
      startUpdate();
    }
  }

  @m_2(sticky = true)
  public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
    ArrayList<Long> routeIds = event.getRouteIds();
    // Size plus containsAll compares the selections ignoring order. Routes already visible don't
    // mark data stale. In full view the selection isn't queried, so there is no restart.
    if (this.selectedRouteIds.size() != routeIds.size() || !this.selectedRouteIds.containsAll(routeIds)) {
      if (!this.visibleRouteIds.containsAll(routeIds)) {
        this.dataStale = true;
      }
      if (this.active && !this.fullView) {
        cancelUpdate();
        this.selectedRouteIds = new l.b_2<>(routeIds);
        startUpdate();
      } else {
        this.selectedRouteIds = new l.b_2<>(routeIds);
      }
    } else {
      this.selectedRouteIds = new l.b_2<>(routeIds);
    }
  }

  /**
   * setFullView restarts only when active. The extra startUpdate starts an idle updater and does
   * nothing when one is already running.
   */
  public void setRefreshEnabled(boolean enabled) {
    setFullView(enabled);
    startUpdate();
  }

  /**
   * A null or empty list posts a status and returns before the stale pass, so known arrivals stay
   * unchanged.
   */
  public void updateRoutes(List<ArrivalData> routeList, boolean showPlaceholder) {
    // No routes fetched
    if (routeList == null || routeList.isEmpty()) {
      c_2.c().k(new StatusEvent(204));
      return;
    }

    // Add new routes and update existing ones.
    Set<Long> routesToRemove = new HashSet<>(this.routeMap.keySet());

    // Every known id starts as a removal candidate, and ids in this update are taken out. Arrivals
    // whose route the repository can't find are skipped when new and dropped when their route
    // changed.
    for (ArrivalData update : routeList) {
      Long arrivalId = update.getId();
      Route route;
      RouteArrival arrival = this.routeMap.get(arrivalId);
      if (arrival == null) {
        route = CityBusApplication.getInstance().getRouteRepository().findRoute(update.getRouteId());
        if (route != null) {
          arrival = new RouteArrival(update);
          arrival.setRoute(route);
          this.routeMap.put(arrivalId, arrival);
        }
      } else if (arrival.getRoute().getId() != update.getRouteId()) {
        // Route changed
        route = CityBusApplication.getInstance().getRouteRepository().findRoute(update.getRouteId());
        if (route != null) {
          // A changed route replaces the old RouteArrival instead of updating it.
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
        arrival.updateFrom(update);
        // isStale is checked after updateFrom, so reload runs with the new data applied.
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
        // Missing arrivals stay, marked stale, until they are older than the threshold. For
        // example, with a threshold of 60000, one fetched 61000 ms ago is removed.
        if (UiUtils.now() - arrival.getFetchedAt() > timeThreshold) {
          this.routeMap.remove(id);
        }
      }
    }

    c_2.c().k(new StatusEvent(200, showPlaceholder));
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
    // List.equals is order-sensitive, so the same routes in another order count as a change. A
    // null stop gives an empty list.
    if (!stopRoutes.equals(this.selectedStopRouteIds)) {
      if (!this.visibleRouteIds.containsAll(stopRoutes)) {
        this.dataStale = true;
      }

      if (this.active) {
        cancelUpdate();
        this.selectedStopRouteIds = stopRoutes;
        startUpdate();
        // startUpdate clears dataStale only when it issues a request, so true here means nothing
        // was requested.
        return dataStale;
      } else {
        this.selectedStopRouteIds = stopRoutes;
      }
    }

    return false;
  }

  public void setFullView(boolean fullView) {
    // Leaving full view resets lastFetchTime so the next response counts as first. It also marks
    // data stale when selected routes weren't fetched or bounds now apply.
    if (this.fullView && !fullView) {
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
    resetVisibleRoutes();
    // active stays set even when no request is issued, so further startUpdate calls do nothing
    // until cancelUpdate.
    this.active = true;
    if (!this.visibleRouteIds.isEmpty() || this.filter.minLat != null) {
      // Full view sends all four bounds as null, whatever the filter holds.
      h_2<s_2<List<ArrivalData>>> routeFetch =
          this.api.fetchUpdates(
              this.visibleRouteIds,
              this.fullView ? null : this.filter.minLat,
              this.fullView ? null : this.filter.minLng,
              this.fullView ? null : this.filter.maxLat,
              this.fullView ? null : this.filter.maxLng);

      long timeout = 0;
      if (!this.dataStale) {
        // difference is what remains of a 10 s window since the last fetch: fetched 4 s ago gives
        // 6000, and 12 s ago gives -2000. Stale data skips this and waits 0.
        long difference = 10000 - (System.currentTimeMillis() - this.lastFetchTime);
        timeout = u.a_2.d(difference, 0, 10000);
      }

      if (timeout > 0) {
        c_2.c().k(new StatusEvent(200));
      }
      // Cleared only once a request is scheduled.
      this.dataStale = false;

      disposables.c(
          h_2.D(0)
              .R(l4.a_2.b())
              .k(timeout, TimeUnit.MILLISECONDS)
              .F(V3.a_2.a())
              .v(anInt -> fetchDetails(routeFetch, anInt))
              .O(this::handleResponse, DetailedViewModel::logError));
    }
  }

  public void cancelUpdate() {
    // Clearing active lets the next startUpdate run.
    this.active = false;
    disposables.d();
  }

  static class BoundsFilter {
    String minLat;
    String minLng;
    String maxLat;
    String maxLng;

    /**
     * Despite the names, minLat and minLng hold the north-east corner and maxLat and maxLng the
     * south-west one; they go out as n, e, s and w. Locale.US keeps a decimal point, so 50.4501234
     * becomes "50.45012". Null bounds clear all four, and minLat null means no bounds elsewhere.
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
    @o_2("update?v=3700")
    h_2<s_2<List<ArrivalData>>> fetchUpdates(
        @t_2(value = "r[]", encoded = true) Collection<Long> routeIds,
        @t_2("n") String minLat,
        @t_2("e") String minLng,
        @t_2("s") String maxLat,
        @t_2("w") String maxLng
    );
  }
}
