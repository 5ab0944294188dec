package common;

import ua.in.citybus.R;

public final class ColorIds {

    public static int n = R.color.markerColor;

}
