package common;

import ua.in.citybus.R;

public final class ColorIds {

    public static int j = R.color.status_bar_map;

    public static int d = R.color.status_bar_default;

    public static int n = R.color.markerColor;

}
