package common;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int c = R.layout.activity_main;

}
