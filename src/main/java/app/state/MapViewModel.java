/*
 * Holds map-screen state as LiveData fields that other code reads and writes directly. Its own
 * logic is limited to a set of active filter ids and to disposing its CompositeDisposable when
 * cleared.
 */
package app.state;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.TreeSet;

import io.reactivex.disposables.CompositeDisposable;

import androidx.collection.LongSparseArray;

import ua.in.citybus.model.RouteArrival;
import ua.in.citybus.model.RouteStore;
import ua.in.citybus.model.Stop;

import ads.AppPreferences;
import ads.RefreshableLiveData;

public class MapViewModel extends ViewModel {
  private final CompositeDisposable disposables = new CompositeDisposable();

  /**
   * A plain public flag, not LiveData, so a change to it notifies no observer.
   */
  public boolean updating = false;
  MutableLiveData<LatLng> userLocation = new MutableLiveData<>();
  RefreshableLiveData<Integer> selectedTab = new RefreshableLiveData<>(0);
  public RefreshableLiveData<LongSparseArray<Integer>> pendingRouteCounts =
      new RefreshableLiveData<>(new LongSparseArray<>());
  RefreshableLiveData<Boolean> followingUser = new RefreshableLiveData<>(false);
  public RefreshableLiveData<Boolean> controlsVisible = new RefreshableLiveData<>(true);
  public RefreshableLiveData<Integer> filterCount = new RefreshableLiveData<>(0);
  public RefreshableLiveData<ArrayList<Long>> routeIds = new RefreshableLiveData<>(new ArrayList<>(0));
  public RefreshableLiveData<Boolean> sheetExpanded = new RefreshableLiveData<>(false);
  public RefreshableLiveData<Boolean> followVehicle = new RefreshableLiveData<>(false);
  public RefreshableLiveData<Boolean> isEmpty = new RefreshableLiveData<>(false);
  public MutableLiveData<Boolean> mapReady = new MutableLiveData<>();
  public RefreshableLiveData<Long> routeRequest = new RefreshableLiveData<>(0L);
  public MutableLiveData<RouteArrival> selectedVehicle = new MutableLiveData<>();
  public MutableLiveData<Stop> selectedStopLive = new MutableLiveData<>();
  /**
   * Read from AppPreferences once, when the model is created, so later changes to the preference
   * are not picked up here.
   */
  Boolean trackingEnabled = AppPreferences.isShowStops();
  /**
   * A sorted set of filter ids, so adding an id twice or removing an absent one changes nothing.
   */
  TreeSet<Integer> activeFilters = new TreeSet<>();
  RouteStore routeStore = new RouteStore();

  public MapViewModel() {
    super();
  }

  /**
   * Only ids 4 and 5 count here; other ids stored through setFilter never make this true.
   */
  public boolean hasActiveFilters() {
    return this.activeFilters.contains(4) || activeFilters.contains(5);
  }

  public void setFilter(int id, boolean active) {
    if (active) {
      this.activeFilters.add(id);
    } else {
      this.activeFilters.remove(id);
    }
  }

  @Override
  protected void onCleared() {
    // Disposes whatever was added to disposables before the ViewModel is torn down.
    disposables.clear();
    super.onCleared();
  }
}
