package common;

/**
 * The field R hides the R class inside this class, so the resources are named in full.
 */
public final class StringIds {

    public static int e = ua.in.citybus.R.string.drawer_my_subscription;

    public static int k = ua.in.citybus.R.string.update_downloaded;

    public static int R = ua.in.citybus.R.string.update_restart;

    public static int I = ua.in.citybus.R.string.favourite_no_routes;

    public static int G1 = ua.in.citybus.R.string.support_title;

    public static int H1 = ua.in.citybus.R.string.support_button;

    public static int b = ua.in.citybus.R.string.support_url;

    public static int I1 = ua.in.citybus.R.string.support_message;

    public static int B0 = ua.in.citybus.R.string.share_type;

    public static int j = ua.in.citybus.R.string.share_subject;

    public static int C0 = ua.in.citybus.R.string.share_text;

    public static int D0 = ua.in.citybus.R.string.share_title;

    public static int S = ua.in.citybus.R.string.city_changed;

    public static int U = ua.in.citybus.R.string.exit_press_back_again;

    public static int TITLE_CITIES = ua.in.citybus.R.string.cities_title;

    public static int ABOUT_TITLE = ua.in.citybus.R.string.cities_about_title;

    public static int ABOUT_MESSAGE = ua.in.citybus.R.string.cities_about_message;

    public static int PRESS_BACK_AGAIN = ua.in.citybus.R.string.exit_press_back_again;

    public static int placesApiKey = ua.in.citybus.R.string.places_api_key;

    public static int selectPointsHint = ua.in.citybus.R.string.search_select_points;

    public static int locationUnavailableText = ua.in.citybus.R.string.search_location_unavailable;

    public static int searchErrorText = ua.in.citybus.R.string.search_error;

    public static int routeTypeLabel = ua.in.citybus.R.string.search_history_label;

    public static int stopTypeLabel = ua.in.citybus.R.string.search_stop_label;

    public static int searchQueryLabel = ua.in.citybus.R.string.search_online_label;

    public static int startLabel = ua.in.citybus.R.string.search_start_label;

    public static int endLabel = ua.in.citybus.R.string.search_end_label;

    public static int favorites_title_selected = ua.in.citybus.R.string.favorites_title_selected;

    public static int favorites_title_empty = ua.in.citybus.R.string.favorites_title_empty;

    public static int alert_routes_not_selected = ua.in.citybus.R.string.alert_routes_not_selected;

}
