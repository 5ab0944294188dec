package core;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int fragment_tracking = R.layout.fragment_tracking;

}
