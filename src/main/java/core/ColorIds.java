/*
 * Holds two color resource IDs from R.color; the names drop the tracking_ prefix.
 */
package core;

import ua.in.citybus.R;

public final class ColorIds {

    public static int stop_marker = R.color.tracking_stop_marker;

    public static int stop_marker_selected = R.color.tracking_stop_marker_selected;

}
