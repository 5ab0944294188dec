package app.stops;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.CameraPosition;

import ua.in.citybus.model.Stop;

import ads.AppPreferences;
import ads.RefreshableLiveData;

/**
 * Map screen state: zoom starts at 5, the camera at the saved position, and the map is visible by
 * default.
 */
public class StopMapViewModel extends ViewModel {
	MutableLiveData<Stop> selectedStop = new MutableLiveData<>();
	RefreshableLiveData<Integer> zoomLevel = new RefreshableLiveData<>(5);
	RefreshableLiveData<CameraPosition> cameraPosition = new RefreshableLiveData<>(

			AppPreferences.getSavedCameraPosition());
	RefreshableLiveData<Boolean> mapVisible = new RefreshableLiveData<>(true);
}
