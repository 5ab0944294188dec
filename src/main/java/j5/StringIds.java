/*
 * Holds 41 string resource IDs from R.string as static ints, copied once when the class
 * initializes. Many fields take tutorial_ strings under camel-case names without that prefix, so
 * finding a field's R name means adding the prefix back.
 */
package j5;

import ua.in.citybus.R;

public final class StringIds {

    /**
     * transition_overview takes R.string.stops_overview_transition, with the two name parts in
     * reverse order.
     */
    public static int transition_overview = R.string.stops_overview_transition;

    /**
     * removed_from_favorites and added_to_favorites take stop_-prefixed strings.
     */
    public static int removed_from_favorites = R.string.stop_removed_from_favorites;

    public static int added_to_favorites = R.string.stop_added_to_favorites;

    /**
     * arrival_minutes shares its name with j5.ViewIds.arrival_minutes, which holds an R.id; the
     * two are different resource types and cannot stand in for each other.
     */
    public static int arrival_minutes = R.string.arrival_minutes;

    public static int tutorialDismiss = R.string.tutorial_dismiss;

    /**
     * The tracking fields take tutorial_tracking_ strings in title and content pairs, some with
     * dismiss or skip texts.
     */
    public static int trackingStartTitle = R.string.tutorial_tracking_start_title;

    public static int trackingStartContent = R.string.tutorial_tracking_start_content;

    public static int trackingStartDismiss = R.string.tutorial_tracking_start_dismiss;

    public static int trackingStartSkip = R.string.tutorial_tracking_start_skip;

    public static int trackingMapTitle = R.string.tutorial_tracking_map_title;

    public static int trackingMapContent = R.string.tutorial_tracking_map_content;

    public static int trackingMapSkip = R.string.tutorial_tracking_map_skip;

    public static int trackingInfoTitle = R.string.tutorial_tracking_info_title;

    public static int trackingInfoContent = R.string.tutorial_tracking_info_content;

    public static int trackingRoutesListTitle = R.string.tutorial_tracking_routes_list_title;

    public static int trackingRoutesListContent = R.string.tutorial_tracking_routes_list_content;

    public static int trackingStopSmartTitle = R.string.tutorial_tracking_stop_smart_title;

    public static int trackingStopSmartContent = R.string.tutorial_tracking_stop_smart_content;

    public static int trackingMenuButtonTitle = R.string.tutorial_tracking_menu_button_title;

    public static int trackingMenuButtonContent = R.string.tutorial_tracking_menu_button_content;

    /**
     * errors, skip, routes, searchListStart, searchStart, stops and stopsSmart follow the same
     * title and content pattern, with tutorial_ dropped.
     */
    public static int errorsTitle = R.string.tutorial_errors_title;

    public static int errorsContent = R.string.tutorial_errors_content;

    public static int skipTitle = R.string.tutorial_skip_title;

    public static int skipContent = R.string.tutorial_skip_content;

    public static int skipDismiss = R.string.tutorial_skip_dismiss;

    public static int routesTitle = R.string.tutorial_routes_title;

    public static int routesContent = R.string.tutorial_routes_content;

    public static int searchListStartTitle = R.string.tutorial_search_list_start_title;

    public static int searchListStartContent = R.string.tutorial_search_list_start_content;

    public static int searchStartTitle = R.string.tutorial_search_start_title;

    public static int searchStartContent = R.string.tutorial_search_start_content;

    public static int stopsTitle = R.string.tutorial_stops_title;

    public static int stopsContent = R.string.tutorial_stops_content;

    public static int stopsSmartTitle = R.string.tutorial_stops_smart_title;

    public static int stopsSmartContent = R.string.tutorial_stops_smart_content;

    /**
     * fieldRequired, invalidEmail and sendError take feedback_-prefixed strings.
     */
    public static int fieldRequired = R.string.feedback_field_required;

    public static int invalidEmail = R.string.feedback_invalid_email;

    public static int sendError = R.string.feedback_send_error;

    /**
     * The format_ fields keep R's names; whether the strings take format arguments is set in the
     * resources, not here.
     */
    public static int format_walk_distance = R.string.format_walk_distance;

    public static int format_route_distance = R.string.format_route_distance;

    public static int format_duration_minutes = R.string.format_duration_minutes;

}
