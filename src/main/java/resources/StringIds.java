package resources;

import ua.in.citybus.R;

public final class StringIds {

    public static int archive_password = R.string.archive_password;

    public static int trackingZoomThreshold = R.string.preferences_tracking_zoom_threshold;

}
