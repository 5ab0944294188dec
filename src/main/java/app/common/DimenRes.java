/*
 * Dimension resource ids used by the stops screen, in static fields.
 */
package app.common;

import ua.in.citybus.R;

public final class DimenRes {

    public static int top_bar_height = R.dimen.stops_top_bar_height;

    public static int margin = R.dimen.stops_margin;

}
