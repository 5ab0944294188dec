package j5;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int dialog_route_filter = R.layout.dialog_route_filter;

    public static int item_vehicle_type = R.layout.item_vehicle_type;

    public static int item_route_transfer = R.layout.item_route_transfer;

    public static int item_route_direct = R.layout.item_route_direct;

}
