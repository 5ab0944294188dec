package app.stops;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.CameraPosition;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import ua.in.citybus.model.Stop;

import ads.AppPreferences;
import ads.RefreshableLiveData;

/**
 * Map screen state: sheet starts hidden, the camera at the saved position, and the map is visible by
 * default.
 */
public class StopMapViewModel extends ViewModel {
	MutableLiveData<Stop> selectedStop = new MutableLiveData<>();
	RefreshableLiveData<Integer> sheetState = new RefreshableLiveData<>(BottomSheetBehavior.STATE_HIDDEN);
	RefreshableLiveData<CameraPosition> cameraPosition = new RefreshableLiveData<>(

			AppPreferences.getSavedCameraPosition());
	RefreshableLiveData<Boolean> mapVisible = new RefreshableLiveData<>(true);
}
