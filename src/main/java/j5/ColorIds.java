/*
 * Holds five R.color IDs under short names, each taking an arrivals_-prefixed color; colorPrimary
 * here is a color resource, not a theme attribute.
 */
package j5;

import ua.in.citybus.R;

public final class ColorIds {

    public static int colorPrimary = R.color.arrivals_primary;

    public static int colorAccent = R.color.arrivals_accent;

    public static int highlight = R.color.arrivals_highlight;

    public static int filterEstimated = R.color.arrivals_filter_estimated;

    public static int filterUnchecked = R.color.arrivals_filter_unchecked;

}
