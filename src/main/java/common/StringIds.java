/*
 * Gathers string resource IDs from R.string under static int names for other code to pass to
 * getString or similar calls. Each value is copied from R once, when the class initializes, so the
 * fields carry IDs, not text. The text comes from the current locale's resources when an ID is
 * resolved. Some names drop R's prefixes; for example, TITLE_CITIES holds R.string.cities_title.
 */
package common;

import ua.in.citybus.R;

public final class StringIds {

    public static int drawer_my_subscription = R.string.drawer_my_subscription;

    public static int update_downloaded = R.string.update_downloaded;

    public static int update_restart = R.string.update_restart;

    public static int favourite_no_routes = R.string.favourite_no_routes;

    public static int support_title = R.string.support_title;

    public static int support_button = R.string.support_button;

    public static int support_url = R.string.support_url;

    public static int support_message = R.string.support_message;

    public static int share_type = R.string.share_type;

    public static int share_subject = R.string.share_subject;

    public static int share_text = R.string.share_text;

    public static int share_title = R.string.share_title;

    public static int city_changed = R.string.city_changed;

    public static int TITLE_CITIES = R.string.cities_title;

    public static int ABOUT_TITLE = R.string.cities_about_title;

    public static int ABOUT_MESSAGE = R.string.cities_about_message;

    public static int PRESS_BACK_AGAIN = R.string.exit_press_back_again;

    /**
     * Holds the ID of a string resource, not the key itself; the key's text is only available
     * after resolving this ID through Resources.
     */
    public static int placesApiKey = R.string.places_api_key;

    public static int selectPointsHint = R.string.search_select_points;

    public static int locationUnavailableText = R.string.search_location_unavailable;

    public static int searchErrorText = R.string.search_error;

    /**
     * Takes the ID of search_history_label, whatever the field name suggests.
     */
    public static int routeTypeLabel = R.string.search_history_label;

    public static int stopTypeLabel = R.string.search_stop_label;

    public static int searchQueryLabel = R.string.search_online_label;

    public static int startLabel = R.string.search_start_label;

    public static int endLabel = R.string.search_end_label;

    public static int favorites_title_selected = R.string.favorites_title_selected;

    public static int favorites_title_empty = R.string.favorites_title_empty;

    public static int alert_routes_not_selected = R.string.alert_routes_not_selected;

}
