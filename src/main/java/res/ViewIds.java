package res;

import ua.in.citybus.R;

public final class ViewIds {

    public static int fragment_container = R.id.content_frame;

    public static int title = R.id.title;

    public static int icon = R.id.icon;

    public static int favorite_mark = R.id.favorite_mark;

    public static int top_line = R.id.top_line;

    public static int bottom_line = R.id.bottom_line;

    public static int info_panel = R.id.info_panel;

    public static int forward_button = R.id.forward_button;

    public static int backward_button = R.id.backward_button;

    public static int map_container = R.id.map_container;

    public static int marker_fill = R.id.marker_fill;

    public static int route_tabs = R.id.route_tabs;

    public static int route_pager = R.id.route_pager;

    public static int show_on_map_button = R.id.show_on_map_button;

    public static int close_button = R.id.close_button;

    public static int route_hours = R.id.route_hours;

    public static int route_interval = R.id.route_interval;

    public static int route_price = R.id.route_price;

    public static int route_note = R.id.route_note;

    public static int data_source = R.id.data_source;

}
