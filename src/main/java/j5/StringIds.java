package j5;

import ua.in.citybus.R;

public final class StringIds {

    public static int format_walk_distance = R.string.format_walk_distance;

    public static int format_route_distance = R.string.format_route_distance;

    public static int format_duration_minutes = R.string.format_duration_minutes;

}
