/*
 * Reads typed values from the application's Firebase Remote Config and logs screen views and city
 * choices to Firebase Analytics. Each getter reads its key at call time through config(), so it
 * returns whatever values are active then. Nothing is cached here. getDefaultBroadcast parses a
 * JSON message into a Bundle with BundleTypeAdapterFactory. getAdPriorities and
 * getSubscriptionSkus split comma-separated strings.
 */
package ads;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;

/**
 * Remote Config values (defaults in res/xml/remote_config_defaults.xml) and analytics logging.
 */
public final class Analytics {

    /**
     * Fetched from the application on every call rather than kept in a field.
     */
    private static FirebaseRemoteConfig config() {
        return CityBusApplication.getInstance().getRemoteConfig();
    }

    public static boolean isMultiCityEnabled() {
        return config().getBoolean("multi_city_enabled");
    }

    public static boolean isSubscriptionsEnabled() {
        return config().getBoolean("subscriptions_enabled");
    }

    /**
     * Null when the message is empty or not a JSON object.
     */
    public static Bundle getDefaultBroadcast() {
        String message = config().getString("broadcast_message");
        if (message.length() == 0) {
            return null;
        }
        try {
            // A fresh Gson with the Bundle adapter registered. A malformed message surfaces as a
            // JsonParseException and turns into null below.
            return new GsonBuilder().registerTypeAdapterFactory(new BundleTypeAdapterFactory()).create()
                    .fromJson(message, Bundle.class);
        } catch (JsonParseException ignore) {
            return null;
        }
    }

    public static boolean isLikesEnabled() {
        return config().getBoolean("likes_enabled");
    }

    /**
     * The remote value is in days, like City.getLikesInterval.
     */
    public static long getLikesIntervalDefault() {
        // Days are turned into milliseconds. A value of 7 gives 7 × 24 × 3600 × 1000 = 604,800,000
        // ms.
        return config().getLong("likes_interval") * 24L * 3600 * 1000;
    }

    public static boolean isAdsEnabled() {
        return config().getBoolean("ads_enabled");
    }

    public static boolean isAdRemovalEnabled() {
        return config().getBoolean("ads_removal_enabled");
    }

    public static String getFacebookPlacementId() {
        return config().getString("fan_placement_id");
    }

    /**
     * A new mutable list on every call; index 0-2 are the AdMob units, 3 Audience Network, 4 promo.
     */
    public static List<Long> getAdPriorities() {
        List<Long> priorities = new ArrayList<>();
        // A value such as "3, 1, 2, 0, 4" gives [3, 1, 2, 0, 4], with the spaces around each entry
        // trimmed. An empty entry or a non-number throws NumberFormatException.
        for (String value : config().getString("ads_priorities").split(",")) {
            priorities.add(Long.valueOf(value.trim()));
        }
        return priorities;
    }

    public static String[] getSubscriptionSkus() {
        // Entries are not trimmed, so "a, b" gives "a" and " b".
        return config().getString("subscription_skus").split(",");
    }

    /**
     * Whether the place search quota applies.
     */
    public static boolean isEnabled() {
        return config().getBoolean("places_enabled");
    }

    public static long getQuota() {
        return config().getLong("places_quota");
    }

    public static long getAutoRefreshMinutes() {
        return config().getLong("auto_refresh_minutes");
    }

    public static long getLatestVersionCode() {
        return config().getLong("latest_version_code");
    }

    public static String getLatestVersionName() {
        return config().getString("latest_version_name");
    }

    public static String getBaseUrl() {
        return config().getString("base_url");
    }

    public static String getApiUrl() {
        return config().getString("api_url");
    }

    public static String getFeedbackUrl() {
        return config().getString("feedback_url");
    }

    public static String getLogoUrlFormat() {
        return config().getString("logo_url_format");
    }

    public static boolean isUpdateAllowed() {
        return config().getBoolean("db_update_enabled");
    }

    /**
     * The remote version of the city list.
     */
    public static long getDefaultVersion() {
        return config().getLong("cities_version");
    }

    /**
     * The remote data version of a city: the current (incremental) one, or the major one that needs
     * a full download. 0 when the config has none.
     */
    public static long getVersion(long cityId, boolean current) {
        // The key is built from the city id. City 12 gives db_version_12 when current and
        // db_major_version_12 otherwise. Locale.US keeps the digits ASCII whatever the device
        // locale is.
        return config().getLong(String.format(Locale.US, current ? "db_version_%d" : "db_major_version_%d", cityId));
    }

    public static void logScreen(Context context, String screenName) {
        // With no context, nothing is logged.
        if (context == null) return;
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public static void logCitySelected(City city) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(CityBusApplication.getInstance());
        // The city's URL is set as a user property, so later events carry the city. The id goes in
        // as the event's value.
        analytics.setUserProperty("city", city.getUrl());
        Bundle params = new Bundle();
        params.putLong("value", city.getId());
        analytics.logEvent("city_selected", params);
    }
}
