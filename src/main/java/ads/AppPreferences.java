/*
 * Keeps the app's settings in a single static SharedPreferences and gives them typed getters and
 * setters, each with its own default when the key is absent. initialize stores that instance and
 * fills in missing keys, and most methods read the field directly, so initialize (or
 * getPreferences) must run before them. Values that differ per city are stored under keys built by
 * cityScopedKey as "city_" + id + suffix, and cityKey uses the id saved under "city_id", so
 * changing that id switches which camera, route selection, dialog timing and route colors are read
 * and written. Route colors are parsed once into the routeColors cache, which saveCity clears.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.net.ConnectivityManagerCompat;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import res.ArrayRes;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;
import ua.in.citybus.model.IdEncoder;

public abstract class AppPreferences {

    public static boolean isMapTrafficEnabled() {
        return preferences.getBoolean("map_traffic_enabled", false);
    }

    public static boolean isQuickFiltersEnabled() {
        return preferences.getBoolean("quick_filters_enabled", false);
    }

    public static boolean isMapPoiEnabled() {
        return preferences.getBoolean("map_poi_enabled", false);
    }

    public static void setMapPoiEnabled(boolean enabled) {
        preferences.edit().putBoolean("map_poi_enabled", enabled).apply();
    }

    public static String getToken() {
        return preferences.getString("token", "");
    }

    public static boolean isShowStopsHeading() {
        return preferences.getBoolean("show_stops_heading", true);
    }

    public static boolean isShowStops() {
        return preferences.getBoolean("show_stops", true);
    }

    public static void setStopsSmartFilter(int filter) {
        preferences.edit().putInt("stops_smart_filter", filter).apply();
    }

    public static void setCitiesVersion(long version) {
        preferences.edit().putLong("cities_version", version).apply();
    }

    public static void setAppUpdateLastChecked(long value) {
        preferences.edit().putLong("app_update_last_checked", value).apply();
    }

    public static float getMarkerSpeedMultiplier() {
        return preferences.getFloat("marker_speed_multiplier", 2.0f);
    }

    /**
     * Reads through a local copy and checks it for null, so this works even before initialize and
     * then returns "default".
     */
    public static String getAppLanguage() {
        SharedPreferences prefs = preferences;
        return prefs != null ? prefs.getString("app_language", "default") : "default";
    }

    public static int getPolylineWidth() {
        // Default width is four times the value from UiUtils.getDensity, truncated to int; for
        // example 2.75 gives 11.
        return preferences.getInt("key_polyline_width", (int) (UiUtils.getDensity(null) * 4.0f));
    }

    private static float getTrackingZoomThreshold() {
        // The stored value is clamped to 14..21: a stored 12 gives 14, 25 gives 21, and a missing
        // key gives 16.
        float value = preferences.getFloat("tracking_zoom_threshold", DEFAULT_TRACKING_ZOOM_THRESHOLD);
        return value < 14.0f ? 14.0f : (value > 21.0f ? 21.0f : value);
    }

    public static boolean isMultiplePathsEnabled() {
        return preferences.getBoolean("multiple_paths_enabled", true);
    }

    /**
     * Method 1 allows an update only over an unmetered active network. Method 2 always allows it,
     * and any other method never does. With no stored method, getDbUpdateMethod returns 2.
     */
    public static boolean shouldUpdateDbNow(Context context) {
        boolean isOnline;
        int method = getDbUpdateMethod();
        //noinspection SimplifiableIfStatement
        if (method == 1) {
            // Method 1 updates only over an unmetered connection
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no ConnectivityManager the answer is false, so method 1 never updates in that
            // case.
            isOnline = cm != null && !ConnectivityManagerCompat.isActiveNetworkMetered(cm);
        } else {
            isOnline = method == 2;
        }
        return isOnline;
    }

    private static boolean isSmartViewEnabled() {
        return preferences.getBoolean("smart_view_enabled", true);
    }

    public static boolean shouldUseSmartView(float zoom) {
        // With the default threshold of 16, zoom 15.9 gives false and zoom 16 gives true, as long
        // as smart view is on.
        return isSmartViewEnabled() && zoom >= getTrackingZoomThreshold();
    }

    public static void setStopsSmartStandardPaletteEnabled(boolean enabled) {
        preferences.edit().putBoolean("stops_smart_standard_palette_enabled", enabled).apply();
    }

    /**
     * Works with markBroadcastShown, which stores the last id and time for each city.
     */
    public static boolean shouldShowBroadcast(int broadcastId, int showAgainSec, long cityId) {
        // Id 0 means there is no broadcast, so nothing is shown.
        if (broadcastId == 0)
            return false;
        // A new id for this city is always shown. The same id is shown again only once
        // showAgainSec seconds have passed since markBroadcastShown.
        if (broadcastId != preferences.getInt(cityScopedKey("_broadcast_last_id", cityId), 0)) {
            return true;
        } else {
            long broadcastShownAt = preferences.getLong(cityScopedKey("_broadcast_shown_at", cityId), 0);
            // The 1000L promotes the product to long so large second counts don't overflow int.
            // For example, shown at T with 3600 s, it returns true only after T + 3,600,000 ms. A
            // missing time reads as 0, so the result is true.
            return broadcastShownAt + showAgainSec * 1000L < System.currentTimeMillis();
        }
    }

    public static boolean shouldShowLikeDialog(long showIntervalMs) {
        // An interval of 0 turns the dialog off.
        if (showIntervalMs == 0)
            return false;
        String key = cityKey("_like_dialog_shown_at");
        long likeDialogShownAt = preferences.getLong(key, 0);
        // The first call only records the current time and returns false, so the dialog first
        // becomes due one full interval later for this city.
        if (likeDialogShownAt == 0) {
            setLikeDialogShownAt(System.currentTimeMillis());
            return false;
        }
        return likeDialogShownAt + showIntervalMs < System.currentTimeMillis();
    }

    public static int getAppStyle() {
        // The style is stored as a string, so a value that isn't numeric makes parseInt throw.
        return Integer.parseInt(preferences.getString("app_style", "1"));
    }

    public static boolean isMarkerPointerEnabled() {
        return preferences.getBoolean("marker_pointer_enabled", true);
    }

    public static String getCameraSummary() {
        // Produces lat and lng with five decimals, zoom with one, then bearing, map type and
        // traffic flag, for example "50.45000,30.52300,11.0;0;1;0". Locale.US keeps '.' as the
        // decimal separator on any device locale. Missing camera keys print as 0.
        return String.format(Locale.US, "%.5f,%.5f,%.1f;%.0f;%d;%d",
                preferences.getFloat(cityKey("_map_camera_lat"), 0f),
                preferences.getFloat(cityKey("_map_camera_lng"), 0f),
                preferences.getFloat(cityKey("_map_camera_zoom"), 0f),
                preferences.getFloat(cityKey("_map_camera_bearing"), 0f),
                getMapType(), (isMapTrafficEnabled() ? 1 : 0));
    }

    public static void saveCity(City city) {
        long cityId = city.getId();
        SharedPreferences.Editor pref = preferences.edit().putLong("city_id", cityId);
        // The camera and route selection are seeded from the city only when this city has no saved
        // selection, so returning to a city keeps the user's earlier view and routes.
        if (!getPreferences().contains(cityScopedKey("_routes_ids_selected", cityId)))
            pref
                    .putFloat(cityScopedKey("_map_camera_lat", cityId), city.getLat())
                    .putFloat(cityScopedKey("_map_camera_lng", cityId), city.getLng())
                    .putFloat(cityScopedKey("_map_camera_zoom", cityId), city.getZoom())
                    .putString(cityScopedKey("_routes_ids_selected", cityId), city.getRoutes());
        pref.apply();
        // Dropping the cache makes the next loadRouteColors parse the new city's color key.
        routeColors = null;
    }

    public static void setTutorial(boolean isShown) {
        preferences.edit().putBoolean("tutorial", isShown).apply();
    }

    public static int getStopsSmartFilter() {
        return preferences.getInt("stops_smart_filter", 20479);
    }

    public static int getDrawMode() {
        // Stored as a string; when absent the mode is 2, and a stored value that isn't numeric
        // makes parseInt throw.
        String value = preferences.getString("draw_mode", null);
        return value == null ? 2 : Integer.parseInt(value);
    }

    public static void setSearchTimestamps(List<Long> searchTimestamps) {
        // Saved as one comma-joined string, which getSearchTimestamps splits again.
        preferences.edit().putString("search_timestamps", TextUtils.join(",", searchTimestamps)).apply();
    }

    /**
     * Returns true only for a version code above the stored one, then stores it, so each higher
     * version reports true once and the stored value never goes down.
     */
    public static boolean tryUpdateWhatsNewVersion(int versionCode) {
        if (versionCode > preferences.getInt("whats_new_version", 0)) {
            preferences.edit().putInt("whats_new_version", versionCode).apply();
            return true;
        }
        return false;
    }

    public static ArrayList<Long> getSearchTimestamps() {
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int.
        long dayAgo = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
        // An empty stored string splits into no elements, giving an empty list. Any element that
        // isn't numeric makes parseLong throw.
        String[] timestampsStr = TextUtils.split(preferences.getString("search_timestamps", ""), ",");
        ArrayList<Long> searchTimestamps = new ArrayList<>(timestampsStr.length);
        for (String s : timestampsStr) {
            long timestamp = Long.parseLong(s);
            // Timestamps older than a day are dropped from the result but stay stored until the
            // next setSearchTimestamps.
            if (timestamp > dayAgo)
                searchTimestamps.add(timestamp);
        }
        return searchTimestamps;
    }

    public static boolean isCitiesUpdateDue() {
        // 86,400,000 ms is one day. With no stored check time (0), an update is due at once.
        return preferences.getLong("cities_last_checked", 0) + 86400000L < System.currentTimeMillis();
    }

    public static void setSearchFilters(Set<String> vehicleTypes, int radius, int historySize) {
        preferences.edit()
                .putStringSet("search_vehicle_types", vehicleTypes)
                .putInt("search_radius_value", radius)
                .putInt("search_history_size", historySize)
                .apply();
    }

    public static int getMapType() {
        String value = preferences.getString("map_type", null);
        return value == null ? 1 : Integer.parseInt(value);
    }

    public static boolean isMapAutoFocusEnabled() {
        return preferences.getBoolean("map_auto_focus_enabled", false);
    }

    public static String getUserName() {
        return preferences.getString("user_name", "");
    }

    public static long getCitiesVersion() {
        return preferences.getLong("cities_version", 0);
    }

    public static int getLatestFavTypeIndex() {
        return preferences.getInt("latest_fav_type_index", 0);
    }

    static long parseTimeOffset(long timeOffset, String imei) {
        // Builds an IdEncoder from the imei and returns its encoding of timeOffset.
        IdEncoder idEncoder = new IdEncoder(imei);
        return idEncoder.encode(timeOffset);
    }

    public static void setMapTrafficEnabled(boolean enabled) {
        preferences.edit().putBoolean("map_traffic_enabled", enabled).apply();
    }

    public static int getAnimationFramerate() {
        String value = preferences.getString("animation_framerate", null);
        return value == null ? 1 : Integer.parseInt(value);
    }

    public static boolean isMapRotationEnabled() {
        return preferences.getBoolean("map_rotation_enabled", true);
    }

    public static void setLatestFavTypeIndex(int index) {
        preferences.edit().putInt("latest_fav_type_index", index).apply();
    }

    public static void setLatestRouteTypeIndex(int index) {
        preferences.edit().putInt("latest_route_type_index", index).apply();
    }

    public static long getDbCurrentVersion(long cityId) {
        // Returns 0 when no version has been stored for that city.
        return preferences.getLong(cityScopedKey("_db_current_version", cityId), 0);
    }

    public static boolean isShowVehiclesCount() {
        return preferences.getBoolean("show_vehicles_count", true);
    }

    public static void markBroadcastShown(int broadcastId, long cityId) {
        preferences
                .edit()
                .putInt(cityScopedKey("_broadcast_last_id", cityId), broadcastId)
                .putLong(cityScopedKey("_broadcast_shown_at", cityId), System.currentTimeMillis())
                .apply();
    }

    public static boolean isAppUpdateDue() {
        // 604,800,000 ms is seven days, and a value never set (0) makes the check due at once.
        return preferences.getLong("app_update_last_checked", 0) + 604800000L < System.currentTimeMillis();
    }

    public static SharedPreferences getPreferences() {
        // Falls back to the default preferences of the application instance when initialize has
        // not stored a value yet.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(CityBusApplication.getInstance());
        }
        return preferences;
    }

    public static void setMapType(int mapType) {
        // Written as a string so that getMapType's parseInt reads it back.
        preferences.edit().putString("map_type", String.valueOf(mapType)).apply();
    }

    public static int getSearchHistorySize() {
        return preferences.getInt("search_history_size", 20);
    }

    public static int getSearchRadius() {
        return preferences.getInt("search_radius_value", 250);
    }

    public static int getMarkerColoringScheme() {
        String coloringScheme = preferences.getString("marker_coloring_scheme", null);
        return coloringScheme == null ? 0 : Integer.parseInt(coloringScheme);
    }

    public static float getMarkerRingWidth() {
        return preferences.getFloat("marker_ring_width", 2.5f);
    }

    public static void setCitiesLastChecked(long value) {
        preferences.edit().putLong("cities_last_checked", value).apply();
    }

    public static void setSelectedRouteIds(List<Long> selectedRouteIds) {
        preferences.edit().putString(cityKey("_routes_ids_selected"), TextUtils.join(",", selectedRouteIds)).apply();
    }

    public static int getLatestRouteTypeIndex() {
        return preferences.getInt("latest_route_type_index", 0);
    }

    public static void setLikeDialogShownAt(long value) {
        preferences.edit().putLong(cityKey("_like_dialog_shown_at"), value).apply();
    }

    public static void setUserName(String userName) {
        preferences.edit().putString("user_name", userName).apply();
    }

    public static void setMapScaleEnabled(boolean enabled) {
        preferences.edit().putBoolean("map_scale_enabled", enabled).apply();
    }

    public static boolean isMapScaleEnabled() {
        return preferences.getBoolean("map_scale_enabled", true);
    }

    public static boolean isKeepScreenOn() {
        return preferences.getBoolean("keep_screen_on", false);
    }

    public static void setMapRotationEnabled(boolean enabled) {
        preferences.edit().putBoolean("map_rotation_enabled", enabled).apply();
    }

    public static int getMarkerSize() {
        return preferences.getInt("marker_size", 28);
    }

    public static boolean isShowAllStops() {
        return preferences.getBoolean("show_all_stops", true);
    }

    public static int getDefaultThemeMode() {
        String theme = preferences.getString("app_theme", "0");
        // "1" gives light mode and "2" gives dark mode. Any other value follows the system on
        // Android 10 (Q) and later, and before that follows battery saver. getThemeSelection maps
        // the same strings to 0, 1 and 2.
        switch (theme) {
            case "1":
                return AppCompatDelegate.MODE_NIGHT_NO;
            case "2":
                return AppCompatDelegate.MODE_NIGHT_YES;
            default:
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
        }
    }

    public static int getTimeFilterThresholdMs() {
        String value = preferences.getString("time_filter_threshold_ms", null);
        return value == null ? 300000 : Integer.parseInt(value);
    }

    /**
     * A negative index removes the route's entry. The cached map is changed in place, so
     * getRouteColor sees the change at once, and the whole map is rewritten as JSON under the
     * current city's key.
     */
    public static void setRouteColor(long routeId, int colorIndex) {
        HashMap<Long, Integer> colors = loadRouteColors();
        if (colorIndex >= 0) {
            colors.put(routeId, colorIndex);
        } else {
            colors.remove(routeId);
        }
        String json = CityBusApplication.getGson().toJson(colors);
        preferences.edit().putString(cityKey("_permanent_route_colors"), json).apply();
    }

    public static int getRouteColor(long routeId) {
        Integer value = loadRouteColors().get(routeId);
        // -1 means no permanent color is set.
        return value == null ? -1 : value;
    }

    public static boolean isSmoothAnimationEnabled() {
        return preferences.getBoolean("smooth_animation_enabled", true);
    }

    public static ArrayList<Long> getSelectedRouteIds() {
        // A missing key gives routes 1 through 20, but a stored empty string gives an empty list.
        // An id that isn't numeric makes Long.valueOf throw.
        String[] routeIds = TextUtils.split(preferences.getString(cityKey("_routes_ids_selected"), DEFAULT_ROUTE_IDS_SELECTED), ",");
        ArrayList<Long> selectedRouteIds = new ArrayList<>(routeIds.length);
        for (String id : routeIds) {
            selectedRouteIds.add(Long.valueOf(id));
        }
        return selectedRouteIds;
    }

    public static long getDbMajorVersion(long cityId) {
        return preferences.getLong(cityScopedKey("_db_major_version", cityId), 0);
    }

    /**
     * Uses the city saved under "city_id"; with none saved this reads city 0's key and gives 0.
     */
    public static long getCityDbVersion() {
        return getDbCurrentVersion(getCityId());
    }

    private static void migrateLegacyKeys() {
        // The legacy camera key is removed below, so the migration runs at most once.
        if (!preferences.contains("buses_map_camera_lat")) {
            return;
        }
        // Copies the unscoped legacy values into keys for the current city, renames
        // show_buses_count to show_vehicles_count and deletes the old keys. Some old keys are only
        // deleted. All of this goes in one editor, so it is applied together.
        preferences
                .edit()
                .putFloat(cityKey("_map_camera_lat"), preferences.getFloat("buses_map_camera_lat", DEFAULT_CAMERA_LAT))
                .putFloat(cityKey("_map_camera_lng"), preferences.getFloat("buses_map_camera_lng", DEFAULT_CAMERA_LNG))
                .putFloat(cityKey("_map_camera_zoom"), preferences.getFloat("buses_map_camera_zoom", DEFAULT_CAMERA_ZOOM))
                .putFloat(cityKey("_map_camera_bearing"), preferences.getFloat("buses_map_camera_bearing", 0f))
                .putString(cityKey("_routes_ids_selected"), preferences.getString("routes_ids_selected", ""))
                .putLong(cityKey("_like_dialog_shown_at"), preferences.getLong("like_dialog_show_at", 0))
                .putBoolean("show_vehicles_count", preferences.getBoolean("show_buses_count", false))
                .remove("show_buses_count")
                .remove("buses_map_camera_lat")
                .remove("buses_map_camera_lng")
                .remove("buses_map_camera_zoom")
                .remove("buses_map_camera_bearing")
                .remove("routes_ids_selected")
                .remove("like_dialog_show_at")
                .remove("data_box_version")
                .remove("db_version")
                .remove("db_mapping")
                .remove("broadcast_last_id")
                .remove("broadcast_show_at")
                .apply();
    }

    public static boolean isStopsSmartHintEnabled() {
        return preferences.getBoolean("stops_smart_hint_enabled", true);
    }

    public static boolean isPathsAutoShow() {
        return preferences.getBoolean("paths_auto_show", false);
    }

    public static Set<String> getSearchVehicleTypes() {
        String[] defaults = CityBusApplication.getInstance().getResources().getStringArray(ArrayRes.vehicle_type_values);
        // When nothing is stored, every value of the vehicle_type_values resource is selected.
        return preferences.getStringSet("search_vehicle_types", new HashSet<>(Arrays.asList(defaults)));
    }

    public static boolean isMapAutoRotateEnabled() {
        return preferences.getBoolean("map_auto_rotate_enabled", false);
    }

    public static boolean toggleQuickFilters() {
        boolean newValue = !isQuickFiltersEnabled();
        preferences.edit().putBoolean("quick_filters_enabled", newValue).apply();
        return newValue;
    }

    public static int getDbUpdateMethod() {
        String dbUpdateMethod = preferences.getString("db_update_method", null);
        // Stored as a string; when absent the method is 2, which shouldUpdateDbNow treats as
        // always update.
        return dbUpdateMethod == null ? 2 : Integer.parseInt(dbUpdateMethod);
    }

    public static int getMarkerZeroSpeedAngle() {
        return preferences.getInt("marker_zero_speed_angle", 5);
    }

    public static int getThemeSelection() {
        // Maps the same strings as getDefaultThemeMode: "1" to 0, "2" to 1 and anything else to 2.
        String theme = preferences.getString("app_theme", "0");
        switch (theme) {
            case "1":
                return 0;
            case "2":
                return 1;
            default:
                return 2;
        }
    }

    public static long getCityId() {
        // 0 means no city has been chosen yet, which hasCitySelected checks.
        return preferences.getLong("city_id", 0);
    }

    public static boolean isZoomToFit() {
        return preferences.getBoolean("zoom_to_fit", false);
    }

    public static boolean hasCitySelected() {
        return getCityId() > 0;
    }

    public static int getStopSize() {
        // One less than the stored size, so the default 14 gives 13.
        return preferences.getInt("stop_size", 14) - 1;
    }

    /**
     * Sets both major and current version. setDbCurrentVersion changes only the current one.
     */
    public static void setDbVersions(long version, long cityId) {
        preferences
                .edit()
                .putLong(cityScopedKey("_db_major_version", cityId), version)
                .putLong(cityScopedKey("_db_current_version", cityId), version)
                .apply();
    }

    public static String cityKey(String key) {
        // With no city saved yet, the prefix is "city_0".
        return cityScopedKey(key, getCityId());
    }

    public static void setCityId(long cityId) {
        preferences.edit().putLong("city_id", cityId).apply();
    }

    public static boolean isTutorialShown() {
        return preferences.getBoolean("tutorial", false);
    }

    public static void saveCameraPosition(CameraPosition position) {
        City city = CityBusApplication.getCurrentCity();
        boolean hasCity = city != null;
        // Without a current city, distance is checked against the default center.
        float cityLat = hasCity ? city.getLat() : DEFAULT_CAMERA_LAT;
        float cityLng = hasCity ? city.getLng() : DEFAULT_CAMERA_LNG;
        // Only positions near the current city are stored
        if (UiUtils.isNear(position.target.latitude, cityLat, 2.0) && UiUtils.isNear(position.target.longitude, cityLng, 2.0)) {
            preferences
                    .edit()
                    .putFloat(cityKey("_map_camera_lat"), (float) position.target.latitude)
                    .putFloat(cityKey("_map_camera_lng"), (float) position.target.longitude)
                    .putFloat(cityKey("_map_camera_zoom"), position.zoom)
                    .putFloat(cityKey("_map_camera_bearing"), position.bearing)
                    .apply();
        }
    }

    public static void setStopsSmartFilterEnabled(boolean enabled) {
        preferences.edit().putBoolean("stops_smart_filter_enabled", enabled).apply();
    }

    public static void setDbCurrentVersion(long version, long cityId) {
        preferences
                .edit()
                .putLong(cityScopedKey("_db_current_version", cityId), version)
                .apply();
    }

    public static void setToken(String token) {
        preferences.edit()
                .putString("token", token)
                .apply();
    }

    /**
     * Missing keys fall back to the city's own center and zoom, or to the defaults when there is
     * no current city.
     */
    public static CameraPosition getSavedCameraPosition() {
        City city = CityBusApplication.getCurrentCity();
        boolean hasCity = city != null;
        float lat = hasCity ? city.getLat() : DEFAULT_CAMERA_LAT;
        float lng = hasCity ? city.getLng() : DEFAULT_CAMERA_LNG;
        float zoom = hasCity ? city.getZoom() : DEFAULT_CAMERA_ZOOM;
        float cameraLat = preferences.getFloat(cityKey("_map_camera_lat"), lat);
        float cameraLng = preferences.getFloat(cityKey("_map_camera_lng"), lng);
        // A stored position far from the city is replaced by the city center and zoom, while the
        // stored bearing is still used. NaN zoom or bearing falls back to the city zoom or 0.
        boolean isValidLatLng = UiUtils.isNear(cameraLat, lat, 2.0) && UiUtils.isNear(cameraLng, lng, 2.0);
        LatLng latLng = new LatLng(
                isValidLatLng ? cameraLat : lat,
                isValidLatLng ? cameraLng : lng
        );
        float cameraZoom = isValidLatLng ? preferences.getFloat(cityKey("_map_camera_zoom"), zoom) : zoom;
        float bearing = preferences.getFloat(cityKey("_map_camera_bearing"), 0.f);
        return CameraPosition
                .builder()
                .target(latLng)
                .zoom(!Float.isNaN(cameraZoom) ? cameraZoom : zoom)
                .bearing(!Float.isNaN(bearing) ? bearing : 0.f)
                .build();
    }

    /**
     * Color map for the current city; null means it must be parsed again from preferences.
     */
    private static HashMap<Long, Integer> routeColors;

    public static boolean isFastInitEnabled() {
        return preferences.getBoolean("fast_init_enabled", true);
    }

    public static void setFastInitEnabled(boolean enabled) {
        preferences.edit().putBoolean("fast_init_enabled", enabled).apply();
    }

    private static final float DEFAULT_TRACKING_ZOOM_THRESHOLD = 16.f;

    private static HashMap<Long, Integer> loadRouteColors() {
        // A parse error gives an empty map, and so does JSON that parses to null, so callers never
        // receive null.
        if (routeColors == null) {
            try {
                routeColors = CityBusApplication.getGson().fromJson(
                        preferences.getString(cityKey("_permanent_route_colors"), "{}"),
                        new TypeToken<HashMap<Long, Integer>>() {
                        }.getType()
                );
            } catch (Exception e) {
                routeColors = new HashMap<>();
            } finally {
                if (routeColors == null) {
                    routeColors = new HashMap<>();
                }
            }
        }
        return routeColors;
    }

    /**
     * Must run before most other methods, since they use the stored preferences without a null
     * check.
     */
    public static void initialize(SharedPreferences preferences) {
        AppPreferences.preferences = preferences;
        // setCityId must come first because migrateLegacyKeys builds its keys through cityKey.
        // apply updates the in-memory values right away, so the migration sees city 1. Only an
        // install from before the city chooser has those keys; a new user chooses a city.
        if (!hasCitySelected() && preferences.contains("buses_map_camera_lat")) {
            setCityId(1L);
            migrateLegacyKeys();
        }

        // Fill in defaults that older installs do not have yet
        SharedPreferences.Editor editor = preferences.edit();
        boolean changed = false;
        // Fills defaults only for keys that are absent, so values the user has set are left alone.
        if (!preferences.contains("app_style")) {
            editor.putString("app_style", "1");
            changed = true;
        }
        if (!preferences.contains("smooth_animation_enabled")) {
            // Smooth animation starts on only when UiUtils.getDensity returns 2.0 or more.
            editor.putBoolean("smooth_animation_enabled", UiUtils.getDensity(null) >= 2.0f);
            changed = true;
        }
        if (!preferences.contains("whats_new_version")) {
            // An install without the tutorial key starts at 3700, so tryUpdateWhatsNewVersion
            // reports true only for higher codes. Others start at 0.
            editor.putInt("whats_new_version", !preferences.contains("tutorial") ? 3700 : 0);
            changed = true;
        }
        // Applies only when some key was added, so no write happens on an up-to-date install.
        if (changed) {
            editor.apply();
        }
    }

    public static void setStopsSmartHintEnabled(boolean enabled) {
        preferences.edit().putBoolean("stops_smart_hint_enabled", enabled).apply();
    }

    /**
     * The default center and zoom are used when there is no current city.
     */
    private static final float DEFAULT_CAMERA_LAT = 50.45f;

    private static final float DEFAULT_CAMERA_LNG = 30.523f;
    private static SharedPreferences preferences;
    /**
     * The route selection used when the current city has no stored selection.
     */
    private static final String DEFAULT_ROUTE_IDS_SELECTED = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20";
    private static final float DEFAULT_CAMERA_ZOOM = 11;

    public static String cityScopedKey(String key, long cityId) {
        // For example, cityScopedKey("_db_current_version", 7) gives "city_7_db_current_version".
        return "city_" + cityId + key;
    }
}
