package res;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int item_arrival = R.layout.item_tracking_arrival;

    public static int item_route_selection = R.layout.item_tracking_route;

}
