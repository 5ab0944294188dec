/*
 * Exposes string resource ids for prices, favourites, tabs, notices, vehicle status, directions
 * and route details as static fields, each read from R when the class loads. Many field names
 * differ from the resource they read, so search by the R name when tracing a string.
 */
package res;

import ua.in.citybus.R;

public final class StringIds {

    public static int priceFormat = R.string.price_format;

    public static int priceRangeFormat = R.string.price_range_format;

    public static int currencySymbol = R.string.currency_symbol;

    public static int unnamed_favourite = R.string.unnamed_favourite;

    public static int fav_routes_hint = R.string.fav_routes_hint;

    public static int fav_stops_hint = R.string.fav_stops_hint;

    public static int tab_routes = R.string.tab_routes;

    public static int tab_stops = R.string.tab_stops;

    public static int tab_map = R.string.tab_map;

    public static int tab_info = R.string.tab_info;

    public static int no_routes_selected = R.string.no_routes_selected;

    public static int save_favourite = R.string.save_favourite;

    /**
     * Reads the search start label. endLabel below reads the search end label.
     */
    public static int startLabel = R.string.search_start_label;

    public static int endLabel = R.string.search_end_label;

    /**
     * The default notice pair reads the update notice title and message strings.
     */
    public static int notice_default_title = R.string.notice_update_title;

    public static int notice_default_message = R.string.notice_update_message;

    public static int notice_database_title = R.string.notice_database_title;

    public static int notice_database_message = R.string.notice_database_message;

    /**
     * The level 2 pair reads the adblock notice strings.
     */
    public static int notice_level2_title = R.string.notice_adblock_title;

    public static int notice_level2_message = R.string.notice_adblock_message;

    /**
     * The level 3 pair reads the many routes notice strings.
     */
    public static int notice_level3_title = R.string.notice_many_routes_title;

    public static int notice_level3_message = R.string.notice_many_routes_message;

    /**
     * The tracking pair reads the no vehicles notice strings.
     */
    public static int notice_tracking_title = R.string.notice_no_vehicles_title;

    public static int notice_tracking_message = R.string.notice_no_vehicles_message;

    public static int notice_error_title = R.string.notice_error_title;

    public static int notice_error_message = R.string.notice_error_message;

    /**
     * The level 7 pair reads the no routes notice strings.
     */
    public static int notice_level7_title = R.string.notice_no_routes_title;

    public static int notice_level7_message = R.string.notice_no_routes_message;

    /**
     * Both button fields read resources with a notice_button_ prefix.
     */
    public static int button_update = R.string.notice_button_update;

    public static int button_faq = R.string.notice_button_faq;

    /**
     * The next six fields read resources whose names carry a vehicle_ prefix that the field names
     * drop.
     */
    public static int eta_unavailable = R.string.vehicle_eta_unavailable;

    public static int delay_over_hour = R.string.vehicle_delay_over_hour;

    public static int delay_minutes = R.string.vehicle_delay_minutes;

    public static int updated_long_ago = R.string.vehicle_updated_long_ago;

    public static int updated_minutes_ago = R.string.vehicle_updated_minutes_ago;

    public static int updated_seconds_ago = R.string.vehicle_updated_seconds_ago;

    /**
     * The field name and the resource name are the same here.
     */
    public static int location_unavailable = R.string.location_unavailable;

    public static int direction_loop = R.string.direction_loop;

    public static int direction_forward = R.string.direction_forward;

    public static int direction_backward = R.string.direction_backward;

    /**
     * These three fields share their names with view ids in res.ViewIds, but they hold string
     * resource ids, not view ids.
     */
    public static int route_hours = R.string.route_hours;

    public static int route_interval = R.string.route_interval;

    public static int data_source = R.string.data_source;

}
