/*
 * Drawable resource ids for the stop star icons and the stop marker, in static fields.
 */
package app.common;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int ic_star = R.drawable.ic_stop_star;

    public static int ic_star_border = R.drawable.ic_stop_star_border;

    public static int stop_marker = R.drawable.stop_marker;

}
