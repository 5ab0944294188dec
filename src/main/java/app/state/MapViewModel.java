package app.state;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.t_2;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.TreeSet;

import l.d_2;

import ua.in.citybus.model.RouteArrival;
import ua.in.citybus.model.RouteStore;
import ua.in.citybus.model.Stop;

import ads.AppPreferences;
import ads.RefreshableLiveData;

public class MapViewModel extends ViewModel {
  private final W3.a_2 disposables = new W3.a_2();

  public boolean updating = false;
  t_2<LatLng> userLocation = new t_2<>();
  RefreshableLiveData<Integer> selectedTab = new RefreshableLiveData<>(0);
  public RefreshableLiveData<d_2<Integer>> pendingRouteCounts =
      new RefreshableLiveData<>(new d_2<>());
  RefreshableLiveData<Boolean> followingUser = new RefreshableLiveData<>(false);
  public RefreshableLiveData<Boolean> autoRefresh = new RefreshableLiveData<>(true);
  public RefreshableLiveData<Integer> filterCount = new RefreshableLiveData<>(0);
  public RefreshableLiveData<ArrayList<Long>> routeIds = new RefreshableLiveData<>(new ArrayList<>(0));
  public RefreshableLiveData<Boolean> showTraffic = new RefreshableLiveData<>(false);
  public RefreshableLiveData<Boolean> showFavorites = new RefreshableLiveData<>(false);
  public RefreshableLiveData<Boolean> isEmpty = new RefreshableLiveData<>(false);
  public t_2<Boolean> mapReady = new t_2<>();
  public RefreshableLiveData<Long> refreshInterval = new RefreshableLiveData<>(0L);
  public t_2<RouteArrival> arrivals = new t_2<>();
  public t_2<Stop> selectedStopLive = new t_2<>();
  /**
   * Read once at construction, so later preference changes are not seen by this instance.
   */
  Boolean trackingEnabled = AppPreferences.isShowStops();
  TreeSet<Integer> activeFilters = new TreeSet<>();
  RouteStore stopFilter = new RouteStore();

  public MapViewModel() {
    super();
  }

  /**
   * Only filter ids 4 and 5 count here. Other ids in activeFilters never make this true.
   */
  public boolean hasActiveFilters() {
    return this.activeFilters.contains(4) || activeFilters.contains(5);
  }

  /**
   * activeFilters is a set, so adding an id twice or removing an absent one changes nothing.
   */
  public void setFilter(int id, boolean active) {
    if (active) {
      this.activeFilters.add(id);
    } else {
      this.activeFilters.remove(id);
    }
  }

  @Override
  protected void onCleared() {
    disposables.d();
    super.onCleared();
  }
}
