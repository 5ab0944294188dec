/*
 * Exposes color resource ids as public static int fields, each copied from R when the class is
 * first loaded, so a reader sees whatever value a field holds at run time.
 */
package res;

import ua.in.citybus.R;

public final class ColorIds {

    public static int route_default = R.color.route_default;

    /**
     * Field names need not match the resource. Primary, secondary and tertiary read the search leg
     * and transfer colors.
     */
    public static int primary = R.color.search_leg_first;

    public static int secondary = R.color.search_leg_second;

    public static int tertiary = R.color.search_transfer;

    public static int text_highlighted = R.color.tracking_text_highlighted;

    public static int tab_title = R.color.tab_title;

    public static int route_forward = R.color.route_forward;

    public static int route_backward = R.color.route_backward;

    public static int route_first_stop = R.color.route_first_stop;

    public static int route_last_stop = R.color.route_last_stop;

}
