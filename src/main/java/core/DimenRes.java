/*
 * Holds two dimension resource IDs from R.dimen under names without the tracking_ prefix.
 */
package core;

import ua.in.citybus.R;

public final class DimenRes {

    public static int map_button_margin = R.dimen.tracking_map_button_margin;

    public static int map_button_size = R.dimen.tracking_map_button_size;

}
