package res;

import ua.in.citybus.R;

/**
 * Exposes view ids used across the map, tracking, favourites and route screens as static int
 * fields assigned from R when the class loads. Several fields share one id, and some field names
 * differ from the id they read, so compare by value or by R name rather than by field name.
 * Because the fields are not final, they can't be case labels in a switch over a view id.
 */
public final class ViewIds {

    /**
     * name, description, icon and title are generic ids that may appear in several layouts.
     * findViewById returns the first match inside the view it is called on.
     */
    public static int name = R.id.name;

    public static int routes_list = R.id.routes_list;

    public static int drag_handle = R.id.drag_handle;

    public static int delete_button = R.id.delete_button;

    public static int description = R.id.description;

    public static int empty_view = R.id.empty_view;

    public static int list_container = R.id.list_container;

    public static int recycler_view = R.id.recycler_view;

    public static int icon = R.id.icon;

    public static int view_pager = R.id.view_pager;

    public static int tab_layout = R.id.tab_layout;

    /**
     * fragment_container reads the content_frame id.
     */
    public static int fragment_container = R.id.content_frame;

    /**
     * mapContainer and map_container below hold the same id, as does Ids.mapContainer. Any of them
     * finds the same view.
     */
    public static int mapContainer = R.id.map_container;

    public static int fillLayer = R.id.fill_layer;

    public static int ringLayer = R.id.ring_layer;

    public static int side_panel = R.id.side_panel;

    /**
     * Same value as mapContainer above.
     */
    public static int map_container = R.id.map_container;

    public static int quick_filter_button = R.id.quick_filter_button;

    public static int stops_button = R.id.stops_button;

    public static int follow_indicator = R.id.follow_indicator;

    public static int my_location_button = R.id.my_location_button;

    public static int zoom_controls = R.id.zoom_controls;

    public static int zoom_in_button = R.id.zoom_in_button;

    public static int zoom_out_button = R.id.zoom_out_button;


    /**
     * marker_background and marker_fill below both hold the marker_fill id.
     */
    public static int marker_background = R.id.marker_fill;

    public static int delay = R.id.delay;

    public static int route_container = R.id.route_container;

    public static int subtitle = R.id.subtitle;

    public static int route_icon = R.id.route_icon;

    public static int route_name = R.id.route_name;

    public static int star = R.id.star;

    public static int badge = R.id.badge;

    public static int alarm = R.id.alarm;

    public static int arrow = R.id.arrow;

    public static int eta = R.id.eta;

    public static int title = R.id.title;

    public static int note = R.id.note;

    public static int countdown = R.id.countdown;

    public static int status_container = R.id.status_container;

    public static int progress = R.id.progress;

    public static int banner_container = R.id.banner_container;

    public static int banner_icon = R.id.banner_icon;

    public static int banner_title = R.id.banner_title;

    public static int vehicle_label = R.id.vehicle_label;

    public static int arrival_minutes = R.id.arrival_minutes;

    public static int arrival_badge = R.id.arrival_badge;

    public static int arrival_live = R.id.arrival_live;

    public static int arrival_scheduled = R.id.arrival_scheduled;

    public static int route_item_name = R.id.route_item_name;

    public static int route_item_type = R.id.route_item_type;

    public static int route_item_count = R.id.route_item_count;

    public static int stop_title = R.id.stop_title;

    public static int stop_arrivals = R.id.stop_arrivals;




    public static int favorite_mark = R.id.favorite_mark;

    public static int top_line = R.id.top_line;

    public static int bottom_line = R.id.bottom_line;

    public static int info_panel = R.id.info_panel;

    public static int forward_button = R.id.forward_button;

    public static int backward_button = R.id.backward_button;


    /**
     * Same id as marker_background above.
     */
    public static int marker_fill = R.id.marker_fill;

    public static int route_tabs = R.id.route_tabs;

    public static int route_pager = R.id.route_pager;

    public static int show_on_map_button = R.id.show_on_map_button;

    public static int close_button = R.id.close_button;

    /**
     * route_hours, route_interval and data_source are view ids. StringIds has string ids with the
     * same names.
     */
    public static int route_hours = R.id.route_hours;

    public static int route_interval = R.id.route_interval;

    public static int route_price = R.id.route_price;

    public static int route_note = R.id.route_note;

    public static int data_source = R.id.data_source;

}
