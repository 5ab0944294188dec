/*
 * Holds the current city, the city repository, the application instance and a shared Gson in
 * static fields, with the route cache on the instance. onCreate builds these objects and then
 * restores the saved city. Selecting a city switches the repository store, clears the route cache,
 * re-filters the saved route selection and derives stop radii from the city's quality. A remote
 * config fetch ends in onSyncResult, which posts a config change and, when forced, runs
 * checkForUpdates. That step either fetches the city list or goes to updateRoutes, which picks a
 * full download or an incremental upgrade of the city database.
 */
package ua.in.citybus;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;

import common.RemoteConfigDefaults;

import java.util.ArrayList;

import events.ConfigChangedEvent;
import events.RoutesSelectedEvent;

import io.reactivex.plugins.RxJavaPlugins;

import ua.in.citybus.model.City;
import ua.in.citybus.model.CityDisplayConfig;
import ua.in.citybus.networking.CityRepositoryApi;
import ads.CityRepository;

import ads.AppPreferences;
import ads.Analytics;
import ads.RouteCache;

public class CityBusApplication extends Application {
    /**
     * Changed only by setCurrentCity, refreshCurrentCity and clearCurrentCity; null while no city
     * is chosen.
     */
    private static City currentCity;
    private static CityRepository cityRepository;
    private static CityBusApplication instance;
    private static Gson gson;

    private final CityRepositoryApi apiClient = new CityRepositoryApi();
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Replaced as a whole by saveSelectedRoutes, which keeps only ids found in the route cache.
     */
    private ArrayList<Long> selectedRoutes = new ArrayList<>();
    private RouteCache routeRepository;

    public static void selectCityById(long id) {
        City city = cityRepository.getCity(id);
        setCurrentCity(city);
    }

    /**
     * Returns early only for the same id with its store open, so selecting a city whose store is
     * closed reopens it. The store is switched before the route cache is cleared and the saved
     * selection is re-checked against that cache.
     */
    public static void setCurrentCity(City city) {
        if (city == null) return;

        // Nothing to do if this city is already active and its store is open
        if (currentCity != null && city.getId() == currentCity.getId() && getCityRepository().isStoreOpen(city.getId())) {
            return;
        }

        Analytics.logCitySelected(city);

        currentCity = city;

        AppPreferences.saveCity(city);
        getCityRepository().switchStore(city.getId());

        getInstance().getRouteRepository().clear();
        getInstance().saveSelectedRoutes(AppPreferences.getSelectedRouteIds());

        // A quality of zero or less falls back to 150. For example, quality 150 gives stopRadius
        // 150, stopRadiusDouble 300 and stopRadiusMeters 150000.
        int quality = city.getQuality() > 0 ? city.getQuality() : 150;
        CityDisplayConfig.stopRadius = quality;
        CityDisplayConfig.stopRadiusDouble = quality * 2;
        CityDisplayConfig.stopRadiusMeters = quality * 1000f;
    }

    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Allows a network fetch at most once every 3600 seconds; the bundled defaults apply until
        // a fetch is activated.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();

        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(RemoteConfigDefaults.DEFAULTS);
    }

    public static City getCurrentCity() {
        return currentCity;
    }

    public static CityRepository getCityRepository() {
        return cityRepository;
    }

    public static Gson getGson() {
        // Created on the first call and reused afterwards.
        if (gson == null) {
            gson = new Gson();
        }

        return gson;
    }

    public static CityBusApplication getInstance() {
        return instance;
    }

    private static void onUpdateProgress(long order, long total, boolean reset) {
    }

    /**
     * Logs a db_update_major event carrying the version, only when the download succeeded.
     */
    private static void logDbUpdate(boolean success, long version) {
        if (success) {
            Bundle params = new Bundle();
            params.putLong("value", version);
            FirebaseAnalytics.getInstance(getInstance()).logEvent("db_update_major", params);
        }
    }

    private static void onLoadProgress(boolean order, long total) {
    }

    /**
     * Callback for the city-list fetch; whatever the outcome, it goes on to updateRoutes with a
     * 5000 timeout.
     */
    private void refreshRoutes(boolean success, long citiesVersion) {
        updateRoutes(5000, false);
    }

    private static void logError(Throwable throwable) {
        String message = "Default RX error handler: " + throwable;
        throwable.printStackTrace();
    }

    private void onSyncResult(boolean forceUpdate, Boolean anyUpdate) {
        // Runs only after a successful fetch and activate. Subscribers learn of the change through
        // ConfigChangedEvent, and only a forced call goes on to checkForUpdates.
        EventBus.getDefault().post(new ConfigChangedEvent());

        if (forceUpdate) {
            checkForUpdates();
        }
    }

    public static void refreshCurrentCity() {
        if (currentCity == null) return;
        // Reloads the city by id so the static copy shows what the repository has saved.
        currentCity = getCityRepository().getCity(currentCity.getId());
    }

    public static void clearCurrentCity() {
        AppPreferences.setCityId(0);

        currentCity = null;
    }

    /**
     * Compares three versions: the installed one, a sync target and a scheduled major version. The
     * sync target is the larger of the city's version and the remote one when updates are allowed,
     * or else the default. Network work starts only when the preferences say an update is due or a
     * cache download is requested.
     */
    public void updateRoutes(int timeout, boolean cacheDownload) {
        if (currentCity == null) return;

        long currentVersion = AppPreferences.getDbCurrentVersion(currentCity.getId());
        long syncVersion = Analytics.isUpdateAllowed()
                ? Math.max(currentCity.getDbVersion(), Analytics.getVersion(currentCity.getId(), true))
                : Analytics.getDefaultVersion();
        long majorVersion = AppPreferences.getDbMajorVersion(currentCity.getId());
        long scheduledMajor = Analytics.getVersion(currentCity.getId(), false);
        long scheduledMinor = Math.max(syncVersion, scheduledMajor);

        // For example, a sync target of 120 and a scheduled major of 100 give 120, so a city at
        // version 110 is raised to 120, saved and announced.
        if (currentCity.getDbVersion() < scheduledMinor) {
            currentCity.setDbVersion(scheduledMinor);
            CityBusApplication
                    .getInstance()
                    .getCityRepository()
                    .saveCity(currentCity);

            EventBus.getDefault().post(new ConfigChangedEvent());
        }

        boolean forceUpdate = AppPreferences.shouldUpdateDbNow(this) || cacheDownload;

        if (forceUpdate) {
            // A stored major version below the scheduled one triggers a full download. Otherwise
            // an installed version below the sync target triggers an incremental upgrade from the
            // installed version to the target.
            if (majorVersion < scheduledMajor) {
                apiClient.downloadCity(currentCity, timeout,
                        CityBusApplication::onUpdateProgress,
                        CityBusApplication::logDbUpdate);
            } else if (currentVersion < syncVersion) {
                apiClient.startUpgrade(currentCity, currentVersion, syncVersion, timeout,
                        CityBusApplication::onLoadProgress);

            }
        }
    }

    void checkForUpdates() {
        if (currentCity == null) return;

        long citiesVersion = AppPreferences.getCitiesVersion();

        // The stored cities version never goes below this baseline
        if (citiesVersion < 1729500000) {
            citiesVersion = 1729500000;
            AppPreferences.setCitiesVersion(1729500000);
        }

        long defaultVersion = Analytics.getDefaultVersion();

        // Fetches the city list only when updates are allowed and the stored version is behind the
        // default. The callback, refreshRoutes, then reaches updateRoutes, which the else branch
        // calls directly.
        if (Analytics.isUpdateAllowed() && citiesVersion < defaultVersion) {
            apiClient.fetchCities(this::refreshRoutes);
        } else {
            updateRoutes(5000, false);
        }
    }

    public CityRepositoryApi getApiClient() {
        return apiClient;
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public ArrayList<Long> getSelectedRoutes() {
        return selectedRoutes;
    }

    public RouteCache getRouteRepository() {
        return routeRepository;
    }

    /**
     * Removes ids unknown to the route cache from the passed list itself, then stores a copy and
     * persists it. It posts a sticky RoutesSelectedEvent so later subscribers also get the latest
     * selection, and logs the ids joined by commas, for example 3,7. Requires routeRepository,
     * which onCreate sets.
     */
    public void saveSelectedRoutes(ArrayList<Long> routeIds) {
        ArrayList<Long> nonExistent = new ArrayList<>();

        for (int count = 0; count < routeIds.size(); ++count) {
            Long id = routeIds.get(count);

            if (routeRepository.getRoute(id) == null) {
                nonExistent.add(id);
            }
        }

        routeIds.removeAll(nonExistent);
        selectedRoutes = new ArrayList<>(routeIds);
        AppPreferences.setSelectedRouteIds(selectedRoutes);

        EventBus.getDefault().postSticky(new RoutesSelectedEvent(selectedRoutes));

        Bundle params = new Bundle();
        params.putString("item_id", TextUtils.join(",", selectedRoutes));

        FirebaseAnalytics.getInstance(getBaseContext()).logEvent("routes_select_changed", params);
    }

    public void fetchRemoteConfig(boolean forceUpdate) {
        // Needs setupRemoteConfig to have run. The listener fires only on success and passes
        // whether activation changed any values.
        remoteConfig.fetchAndActivate().addOnSuccessListener(syncRc -> onSyncResult(forceUpdate, syncRc));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because setCurrentCity, reached through selectCityById below, calls
        // getInstance.
        instance = this;

        // Preferences must be initialized before the AppPreferences reads that follow.
        AppPreferences.initialize(PreferenceManager.getDefaultSharedPreferences(this));
        AppCompatDelegate.setDefaultNightMode(AppPreferences.getDefaultThemeMode());

        FirebaseAnalytics.getInstance(this).logEvent("app_open", null);

        setupRemoteConfig();

        FirebaseMessaging.getInstance().subscribeToTopic("broadcast");

        // Both repositories must exist before the saved city is restored, since setCurrentCity
        // uses the store and the route cache.
        cityRepository = new CityRepository(this);
        routeRepository = new RouteCache(cityRepository);

        // RxJava errors that cannot reach a subscriber go to logError, which prints the stack
        // trace.
        RxJavaPlugins.setErrorHandler(CityBusApplication::logError);

        if (AppPreferences.hasCitySelected()) {
            long cityId = AppPreferences.getCityId();
            selectCityById(cityId);
        }
    }
}
