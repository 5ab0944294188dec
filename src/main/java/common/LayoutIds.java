package common;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int Y = R.layout.activity_marker_customize;

}
