/*
 * Holds view ids of the stops map screen and its list rows in static fields, read here in place of
 * the generated R class. RouteAdapter's holders take route_type_icon, route_type_name and
 * route_name from this class.
 */
package app.common;

import ua.in.citybus.R;

public final class ViewIds {

    public static int map_container = R.id.map_container;

    public static int my_location_view = R.id.my_location_view;

    public static int sheet_content = R.id.sheet_content;

    public static int search_text = R.id.search_text;

    public static int search_button = R.id.search_button;

    public static int my_location_button = R.id.my_location_button;

    public static int zoom_in_button = R.id.zoom_in_button;

    public static int zoom_out_button = R.id.zoom_out_button;

    public static int map_scale = R.id.map_scale;

    public static int stop_name = R.id.stop_name;

    public static int stop_details_button = R.id.stop_details_button;

    public static int route_list = R.id.route_list;

    public static int bottom_sheet = R.id.bottom_sheet;

    public static int top_panel = R.id.top_panel;

    public static int swipe_cue = R.id.swipe_cue;

    public static int favorite_button = R.id.favorite_button;

    /**
     * fragment_container holds the content_frame id, not an id of the same name.
     */
    public static int fragment_container = R.id.content_frame;

    public static int marker_fill = R.id.marker_fill;

    public static int route_type_icon = R.id.route_type_icon;

    public static int route_type_name = R.id.route_type_name;

    public static int route_name = R.id.route_name;

}
