/*
 * Exposes layout ids for the favourites, tracking and route screens as static fields set when the
 * class loads. Because they are not final, callers read their values at run time instead of having
 * them built in.
 */
package res;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int fragment_add_favourite = R.layout.fragment_add_favourite;

    public static int fragment_tabbed_favourites = R.layout.fragment_tabbed_favourites;

    public static int fragment_favourites_list = R.layout.fragment_favourites_list;

    public static int item_fav_route = R.layout.item_fav_route;

    public static int item_fav_stop = R.layout.item_fav_stop;

    /**
     * Reads the toggle item layout, although the field name is shorter.
     */
    public static int item_route = R.layout.item_route_toggle;

    /**
     * This camel-case name sits among snake-case ones and reads the routes map dialog layout.
     */
    public static int routesMapDialog = R.layout.dialog_routes_map;

    public static int item_arrival = R.layout.item_tracking_arrival;

    /**
     * Reads the tracking route item layout, not a layout named for selection.
     */
    public static int item_route_selection = R.layout.item_tracking_route;

    public static int fragment_route_stops = R.layout.fragment_route_stops;

    public static int item_route_stops_header = R.layout.item_route_stops_header;

    public static int item_route_stop = R.layout.item_route_stop;

    public static int fragment_route_map = R.layout.fragment_route_map;

    public static int dialog_route_details = R.layout.dialog_route_details;

    public static int fragment_route_schedule = R.layout.fragment_route_schedule;

    public static int fragment_route_info = R.layout.fragment_route_info;

}
