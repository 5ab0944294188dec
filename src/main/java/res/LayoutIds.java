package res;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int fragment_route_stops = R.layout.fragment_route_stops;

    public static int item_route_stops_header = R.layout.item_route_stops_header;

    public static int item_route_stop = R.layout.item_route_stop;

    public static int fragment_route_map = R.layout.fragment_route_map;

    public static int dialog_route_details = R.layout.dialog_route_details;

    public static int fragment_route_schedule = R.layout.fragment_route_schedule;

    public static int fragment_route_info = R.layout.fragment_route_info;

}
