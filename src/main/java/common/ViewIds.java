package common;

import ua.in.citybus.R;

public final class ViewIds {

    public static int recycler_view = R.id.recycler_view;

    public static int empty_view = R.id.empty_view;

    public static int route_details_button = R.id.route_details_button;

    public static int checkbox = R.id.checkbox;

    public static int route_name = R.id.route_name;

    public static int route_description = R.id.route_description;

    public static int route_count = R.id.route_count;

    public static int favorites_title = R.id.favorites_title;

    public static int title_tabs_container = R.id.title_tabs_container;

    public static int view_pager = R.id.view_pager;

    public static int tabs = R.id.tabs;

    public static int filter_buttons = R.id.filter_buttons;

    public static int select_toggle_button = R.id.select_toggle_button;

    public static int navigate_button = R.id.navigate_button;

    public static int done_button = R.id.done_button;

    public static int shortcut_map = R.id.shortcut_map;

    public static int shortcut_routes = R.id.shortcut_routes;

    public static int shortcut_search = R.id.shortcut_search;

    public static int shortcut_stops = R.id.shortcut_stops;

}
