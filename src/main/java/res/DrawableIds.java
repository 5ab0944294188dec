package res;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int ic_tab_routes = R.drawable.ic_tab_routes;

    public static int ic_tab_stops = R.drawable.ic_tab_stops;

    public static int markerIcon = R.drawable.search_route_stop_marker;

}
