/*
 * Holds 21 view IDs from R.id as static ints. Several take an ID whose name differs from the
 * field's, so a field name is no sure guide to which view it finds.
 */
package core;

import ua.in.citybus.R;

public final class ViewIds {

    public static int address_from = R.id.address_from;

    public static int address_to = R.id.address_to;

    public static int loader_container = R.id.loader_container;

    public static int no_routes = R.id.no_routes;

    public static int fab = R.id.fab;

    public static int results_list = R.id.results_list;

    public static int clear_button = R.id.clear_button;

    /**
     * first_route_info takes route_color_first, while first_route_details takes route_color, the
     * same ID that j5.ViewIds.route_color holds.
     */
    public static int first_route_info = R.id.route_color_first;

    public static int first_route_details = R.id.route_color;

    public static int second_route_info = R.id.route_color_second;

    /**
     * Same ID as common.ViewIds.checkbox and j5.ViewIds.checkbox.
     */
    public static int route_checkbox = R.id.checkbox;

    public static int menu_button = R.id.menu_button;

    public static int feedback_button = R.id.feedback_button;

    public static int routes_list = R.id.routes_list;

    public static int panel_toggle = R.id.vehicle_sheet;

    public static int hint_view = R.id.hint_view;

    public static int map_container = R.id.map_container;

    public static int scale_view = R.id.scale_view;

    public static int bottom_panel = R.id.bottom_panel;

    public static int follow_button = R.id.follow_vehicle;

    public static int stop_marker_fill = R.id.marker_fill;

}
