package res;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int ic_direction_loop = R.drawable.ic_direction_loop;

    public static int ic_direction_forward = R.drawable.ic_direction_forward;

    public static int ic_direction_backward = R.drawable.ic_direction_backward;

    public static int ic_tab_stops = R.drawable.ic_tab_stops;

    public static int ic_tab_map = R.drawable.ic_tab_map;

    public static int ic_tab_info = R.drawable.ic_tab_info;

    public static int stop_marker = R.drawable.stop_marker;

}
