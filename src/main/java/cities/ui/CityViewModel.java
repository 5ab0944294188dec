/*
 * Holds state shared by the activity and both city fragments: title and loading flags, permission
 * results, the city list and its fetch status, and the selected city's download and update state.
 * The status ints use 0 for idle, 1 for running, 200 for done and 404 for failed. dbUpdateTime
 * carries the stored database version, and refreshing it makes CityItemFragment recompute its
 * controls. The constructor reads the sorted cities and starts a remote fetch when one is due, and
 * api client callbacks update the fields and then set or refresh LiveData to notify the screens.
 */
package cities.ui;

import io.reactivex.disposables.CompositeDisposable;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;

import ads.Analytics;
import ads.AppPreferences;
import ads.RefreshableLiveData;

public class CityViewModel extends ViewModel {
    public RefreshableLiveData<Integer> titleState = new RefreshableLiveData<>(0);
    public RefreshableLiveData<Boolean> loadingState = new RefreshableLiveData<>(Boolean.FALSE);

    RefreshableLiveData<Boolean> locationGranted = new RefreshableLiveData<>(Boolean.FALSE);
    RefreshableLiveData<Boolean> permissionsChecked = new RefreshableLiveData<>(Boolean.FALSE);

    RefreshableLiveData<Integer> fetchResult = new RefreshableLiveData<>(0);
    int updateStatus = 0;
    int loadStatus = 0;
    /**
     * -1 means no percentage is known yet, which bindProgress shows as indeterminate.
     */
    RefreshableLiveData<Integer> progress = new RefreshableLiveData<>(-1);
    public RefreshableLiveData<Long> dbUpdateTime = new RefreshableLiveData<>(0L);
    /**
     * Set by CitiesFragment.openCity; when true, finishing a download or update also selects the
     * city.
     */
    boolean autoLoad = false;
    /**
     * Cleared by SnackbarCallback when the nearest-city prompt is dismissed.
     */
    boolean locationAllowed = true;
    /**
     * Filled once in the constructor and afterwards only cleared and refilled in place, because
     * CitiesFragment and CityAdapter hold this same list.
     */
    private final List<City> cities;

    public MutableLiveData<City> selectedCityEvent = new MutableLiveData<>();
    public City selectedCity;

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Does nothing unless a download is running. Resetting progress to -1 and refreshing
     * dbUpdateTime returns the detail page to its idle controls.
     */
    void cancelDbLoad() {
        if (this.loadStatus == 1) {
            CityBusApplication.getInstance().getApiClient().disposeCityRequests();
            this.loadStatus = 0;
            this.progress.setValue(-1);
            this.autoLoad = false;
            this.dbUpdateTime.refresh();
        }
    }

    void cancelUpdate() {
        if (this.updateStatus == 1) {
            CityBusApplication.getInstance().getApiClient().disposeUpdateRequests();
            this.updateStatus = 0;
            this.autoLoad = false;
            this.dbUpdateTime.refresh();
        }
    }

    void startDbLoad(long delay) {
        // Captured so that the completion callback reports on the city the download started with,
        // even if selectedCity changes in the meantime.
        City city = this.selectedCity;
        this.progress.setValue(-1);
        this.loadStatus = 1;
        this.dbUpdateTime.refresh();
        CityBusApplication.getInstance().getApiClient().downloadCity(city, delay, (downloaded, total, done) -> {
            onProgress(downloaded, total, done);
        }, (success, newVersion) -> {
            onDbLoaded(city, success, newVersion);
        });
    }

    List<City> getCities() {
        return this.cities;
    }

    public CityViewModel() {
        List<City> items = CityBusApplication.getCityRepository().getCitiesSorted();
        this.cities = items;

        if (AppPreferences.isCitiesUpdateDue()) {
            // fetchResult is set to 1 before the request, so CitiesFragment's observer shows the
            // progress bar.
            this.fetchResult.setValue(1);
            CityBusApplication.getInstance().getApiClient().fetchCities((success, version) -> {
                onCitiesLoaded(success, version);
            });
        }
    }

    @Override
    protected void onCleared() {
        this.disposables.dispose();
        super.onCleared();
    }

    void selectCity(City city) {
        // postValue works from any thread; if several posts happen before the main thread runs,
        // observers see only the last one.
        this.selectedCityEvent.postValue(city);
    }

    /**
     * The incremental target is the larger of the city's dbVersion and Analytics.getVersion(id,
     * true), and the major target is Analytics.getVersion(id, false). Example: stored version 100,
     * stored major 2, city dbVersion 110, incremental 120 and major 2 give a saved dbVersion of
     * 120; no major download is needed, and since 120 > 100 an upgrade from 100 to 120 starts. If
     * no target exceeds what is stored, updateStatus becomes 404 and posting the old version makes
     * updateViews show the error toast.
     */
    void startUpdate() {
        long oldVersion = AppPreferences.getDbCurrentVersion(this.selectedCity.getId());
        long prevTargetVersion = Math.max(this.selectedCity.getDbVersion(), Analytics.getVersion(this.selectedCity.getId(), true));
        long oldMajorVersion = AppPreferences.getDbMajorVersion(this.selectedCity.getId());
        long majorTargetVersion = Analytics.getVersion(this.selectedCity.getId(), false);
        long currentTargetVersion = Math.max(prevTargetVersion, majorTargetVersion);

        // The raised target is saved, so later reads of the city see it.
        if (this.selectedCity.getDbVersion() < currentTargetVersion) {
            this.selectedCity.setDbVersion(currentTargetVersion);
            CityBusApplication.getCityRepository().saveCity(this.selectedCity);
        }

        // a newer major version needs a full download, otherwise an incremental update
        if (majorTargetVersion > oldMajorVersion) {
            this.updateStatus = 1;
            // Refreshed before starting so the loading status shows and Update is disabled at once.
            this.dbUpdateTime.refresh();
            // The full download passes onBlankProgress, so the progress bar keeps its previous
            // value.
            CityBusApplication.getInstance().getApiClient().downloadCity(this.selectedCity, 0L, (downloaded, total, done) -> {
                onBlankProgress(downloaded, total, done);
            }, (success, newVersion) -> {
                onUpdateFinished(oldVersion, success, newVersion);
            });
        } else if (prevTargetVersion > oldVersion) {
            this.updateStatus = 1;
            this.dbUpdateTime.refresh();
            CityBusApplication.getInstance().getApiClient().startUpgrade(this.selectedCity, oldVersion, prevTargetVersion, 0L, (success, newVersion) -> {
                onUpdateFinishedSimple(oldVersion, success, newVersion);
            });
        } else {
            this.updateStatus = 404;
            this.dbUpdateTime.postValue(oldVersion);
        }
    }

    /**
     * total > 0 avoids dividing by zero; 512 of 2048 bytes gives 51200 / 2048 = 25.
     */
    private void onProgress(long downloaded, long total, boolean done) {
        if (total > 0) {
            this.progress.postValue((int) ((downloaded * 100) / total));
        }
    }

    private static void onBlankProgress(long downloaded, long total, boolean done) {
    }

    private void onDbLoaded(City city, boolean success, long newVersion) {
        if (success) {
            this.loadStatus = 200;
            this.dbUpdateTime.setValue(newVersion);
            Bundle params = new Bundle();
            params.putString("city", city.getUrl());
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("city_db_loaded", params);
            if (this.autoLoad) {
                selectCity(city);
            }
        } else {
            // On failure, status 404 and a refresh make updateViews show the error toast once.
            this.loadStatus = 404;
            this.dbUpdateTime.refresh();
        }
    }

    private void onUpdateFinished(long oldVersion, boolean success, long newVersion) {
        // Success resets updateStatus to 0, not 200, and on failure dbUpdateTime goes back to the
        // old version. With autoLoad on, the city is selected even when the update failed.
        this.updateStatus = success ? 0 : 404;
        this.dbUpdateTime.setValue(success ? newVersion : oldVersion);
        if (success) {
            Bundle params = new Bundle();
            params.putLong("value", newVersion);
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("db_update_major", params);
        }
        if (this.autoLoad) {
            selectCity(this.selectedCity);
        }
    }

    private void onUpdateFinishedSimple(long oldVersion, boolean success, long newVersion) {
        this.updateStatus = success ? 0 : 404;
        this.dbUpdateTime.postValue(success ? newVersion : oldVersion);
        if (this.autoLoad) {
            selectCity(this.selectedCity);
        }
    }

    private void onCitiesLoaded(boolean success, long version) {
        if (success) {
            // The list is cleared and refilled in place, and 200 then tells CitiesFragment to call
            // notifyDataSetChanged on the adapter that holds this list.
            this.cities.clear();
            this.cities.addAll(CityBusApplication.getCityRepository().getCitiesSorted());
            this.fetchResult.setValue(200);
        } else {
            this.fetchResult.setValue(404);
        }
    }
}
