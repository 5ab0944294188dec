/*
 * Holds three drawable IDs from R.drawable; notice_icon takes R.drawable.ic_tracking_whats_new.
 */
package core;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int stop_marker = R.drawable.stop_marker;

    public static int fav_stop = R.drawable.ic_fav_stop;

    public static int notice_icon = R.drawable.ic_tracking_whats_new;

}
