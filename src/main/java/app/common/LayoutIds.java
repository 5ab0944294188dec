/*
 * Layout resource ids for the stops screen and for RouteAdapter's two row kinds: a route cell and
 * a vehicle-type header.
 */
package app.common;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int fragment_stops = R.layout.fragment_stops;

    public static int item_stop_search = R.layout.item_stop_search;

    public static int item_stop_route = R.layout.item_stop_route;

    public static int item_stop_route_header = R.layout.item_stop_route_header;

}
