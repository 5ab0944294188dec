package j5;

import ua.in.citybus.R;

public final class ViewIds {

    public static int seek_bar_walk = R.id.seek_bar_walk;

    public static int seek_bar_history = R.id.seek_bar_history;

    public static int vehicle_type_list = R.id.vehicle_type_list;

    public static int route_color_first = R.id.route_color_first;

    public static int route_color_second = R.id.route_color_second;

    public static int route_name_first = R.id.route_name_first;

    public static int route_name_second = R.id.route_name_second;

    public static int route_price_first = R.id.route_price_first;

    public static int route_price_second = R.id.route_price_second;

    public static int route_type_first = R.id.route_type_first;

    public static int route_type_second = R.id.route_type_second;

    public static int stop_start = R.id.stop_start;

    public static int stop_transfer_first = R.id.stop_transfer_first;

    public static int transfer_arrow = R.id.transfer_arrow;

    public static int stop_transfer_second = R.id.stop_transfer_second;

    public static int transfer_layout = R.id.transfer_layout;

    public static int stop_end = R.id.stop_end;

    public static int walk_start = R.id.walk_start;

    public static int walk_end = R.id.walk_end;

    public static int walk_transfer = R.id.walk_transfer;

    public static int distance_first = R.id.distance_first;

    public static int distance_second = R.id.distance_second;

    public static int duration_first = R.id.duration_first;

    public static int duration_second = R.id.duration_second;

    public static int checkbox = R.id.checkbox;

    public static int route_color = R.id.route_color;

    public static int route_name = R.id.route_name;

    public static int route_type = R.id.route_type;

    public static int route_price = R.id.route_price;

    public static int distance = R.id.distance;

    public static int duration = R.id.duration;

}
