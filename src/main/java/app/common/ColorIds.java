/*
 * Colour resource ids for stop markers, in static fields.
 */
package app.common;

import ua.in.citybus.R;

public final class ColorIds {

    public static int marker_normal = R.color.stop_marker_normal;

    public static int marker_selected = R.color.stop_marker_selected;

}
