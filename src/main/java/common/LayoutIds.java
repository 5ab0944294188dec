package common;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int fragment_routes = R.layout.fragment_routes;

    public static int fragment_route_collection = R.layout.fragment_route_collection;

    public static int item_route = R.layout.item_route;

    public static int dialog_shortcuts = R.layout.dialog_shortcuts;

}
