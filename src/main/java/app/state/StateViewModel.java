package app.state;

import androidx.lifecycle.ViewModel;

import ads.AppPreferences;
import ads.RefreshableLiveData;

/**
 * Each value is seeded when the view model is built, from the preference getter in its
 * initializer. mapType gets the map type; the others get booleans.
 */
public class StateViewModel extends ViewModel {
    public RefreshableLiveData<Integer> mapType = new RefreshableLiveData<>(AppPreferences.getMapType());
    public RefreshableLiveData<Boolean> trafficEnabled = new RefreshableLiveData<>(AppPreferences.isMapTrafficEnabled());
    public RefreshableLiveData<Boolean> rotationEnabled = new RefreshableLiveData<>(AppPreferences.isMapRotationEnabled());
    public RefreshableLiveData<Boolean> scaleVisible = new RefreshableLiveData<>(AppPreferences.isMapScaleEnabled());
    public RefreshableLiveData<Boolean> poiEnabled = new RefreshableLiveData<>(AppPreferences.isMapPoiEnabled());
}
