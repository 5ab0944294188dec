package common;

import ua.in.citybus.R;

public final class MapIconRes {

    public static int mapStyleNight = R.raw.map_style_poi;

    public static int mapStyleDay = R.raw.map_style_plain;

}
