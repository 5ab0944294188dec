package res;

import ua.in.citybus.R;

public final class ViewIds {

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

    public static int fragment_container = R.id.content_frame;

    public static int mapContainer = R.id.map_container;

    public static int fillLayer = R.id.fill_layer;

    public static int ringLayer = R.id.ring_layer;

}
