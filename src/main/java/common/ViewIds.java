package common;

import ua.in.citybus.R;

public final class ViewIds {

    public static int H2 = R.id.marker_preferences_container;

    public static int E2 = R.id.marker_preview_speed;

    public static int B2 = R.id.marker_preview_bearing;

    public static int V0 = R.id.marker_preview;

}
