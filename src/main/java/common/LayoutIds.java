/*
 * Holds nine layout resource IDs from the generated R class as static ints, read once when the
 * class initializes. Field names do not always match the layout names: searchLayout points at
 * fragment_search.
 */
package common;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int activity_main = R.layout.activity_main;

    public static int ACTIVITY_CITIES = R.layout.activity_cities;

    public static int activity_marker_customize = R.layout.activity_marker_customize;

    public static int searchLayout = R.layout.fragment_search;

    public static int suggestionItem = R.layout.item_search_suggestion;

    public static int fragment_routes = R.layout.fragment_routes;

    public static int fragment_route_collection = R.layout.fragment_route_collection;

    public static int item_route = R.layout.item_route;

    public static int dialog_shortcuts = R.layout.dialog_shortcuts;

}
