package res;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int markerIcon = R.drawable.search_route_stop_marker;

}
