package common;

import ua.in.citybus.R;

public final class StringIds {

    public static int placesApiKey = R.string.places_api_key;

    public static int selectPointsHint = R.string.search_select_points;

    public static int locationUnavailableText = R.string.search_location_unavailable;

    public static int searchErrorText = R.string.search_error;

    public static int routeTypeLabel = R.string.search_history_label;

    public static int stopTypeLabel = R.string.search_stop_label;

    public static int searchQueryLabel = R.string.search_online_label;

    public static int startLabel = R.string.search_start_label;

    public static int endLabel = R.string.search_end_label;

}
