/*
 * Exposes drawable ids as public static int fields set from R when the class loads. The fields are
 * not final, so they are not compile-time constants. They can't serve as switch case labels, and
 * an assignment to one changes what every later reader gets.
 */
package res;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int ic_tab_routes = R.drawable.ic_tab_routes;

    public static int ic_tab_stops = R.drawable.ic_tab_stops;

    /**
     * Reads the search route stop marker drawable, which is a different resource from stop_marker
     * at the end of this class.
     */
    public static int markerIcon = R.drawable.search_route_stop_marker;

    /**
     * The field name differs from the resource: this reads the tracking default background.
     */
    public static int bg_rounded_default = R.drawable.bg_tracking_default;

    /**
     * Both label fields read the vehicle label backgrounds, the plain one and the highlighted one.
     */
    public static int bg_label = R.drawable.bg_vehicle_label;

    public static int bg_label_highlighted = R.drawable.bg_vehicle_label_highlighted;

    public static int ic_notice_update = R.drawable.ic_notice_update;

    public static int ic_notice_database = R.drawable.ic_notice_database;

    public static int ic_notice_tracking = R.drawable.ic_notice_tracking;

    public static int ic_notice_error = R.drawable.ic_notice_error;

    public static int ic_notice_info = R.drawable.ic_notice_info;

    public static int bg_star_active = R.drawable.bg_star_active;

    public static int bg_alarm_active = R.drawable.bg_alarm_active;

    public static int bg_status_fresh = R.drawable.bg_status_fresh;

    public static int bg_status_stale = R.drawable.bg_status_stale;

    public static int bg_status_old = R.drawable.bg_status_old;

    public static int ic_direction_loop = R.drawable.ic_direction_loop;

    public static int ic_direction_forward = R.drawable.ic_direction_forward;

    public static int ic_direction_backward = R.drawable.ic_direction_backward;


    public static int ic_tab_map = R.drawable.ic_tab_map;

    public static int ic_tab_info = R.drawable.ic_tab_info;

    public static int stop_marker = R.drawable.stop_marker;

}
