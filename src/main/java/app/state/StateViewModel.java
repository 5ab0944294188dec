package app.state;

import androidx.lifecycle.ViewModel;

import ads.AppPreferences;
import ads.RefreshableLiveData;

/**
 * Each value is seeded when the view model is built, from the preference getter in its
 * initializer. sheetState gets the map type; the others get booleans.
 */
public class StateViewModel extends ViewModel {
    public RefreshableLiveData<Integer> sheetState = new RefreshableLiveData<>(AppPreferences.getMapType());
    public RefreshableLiveData<Boolean> loading = new RefreshableLiveData<>(AppPreferences.isMapTrafficEnabled());
    public RefreshableLiveData<Boolean> routeSelected = new RefreshableLiveData<>(AppPreferences.isMapRotationEnabled());
    public RefreshableLiveData<Boolean> sheetOpen = new RefreshableLiveData<>(AppPreferences.isMapScaleEnabled());
    public RefreshableLiveData<Boolean> hideMap = new RefreshableLiveData<>(AppPreferences.isMapPoiEnabled());
}
