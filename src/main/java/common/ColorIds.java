/*
 * Colour resource ids for the status bar and for the search screen's markers, points and icon
 * tint, in static fields read instead of the generated R class.
 */
package common;

import ua.in.citybus.R;

public final class ColorIds {

    public static int status_bar_map = R.color.status_bar_map;

    public static int status_bar_default = R.color.status_bar_default;

    public static int mutedColor = R.color.search_muted;

    public static int startPointColor = R.color.search_start_point;

    public static int endPointColor = R.color.search_end_point;

    public static int markerColor = R.color.markerColor;

    public static int iconColor = R.color.search_icon_tint;

}
