/*
 * Exposes the ids of the two custom seek bar layouts, the float seek bar preference layout and the
 * map preference dialog.
 */
package res;

import ua.in.citybus.R;

public final class Layouts {

    public static int customSeekbar = R.layout.custom_seekbar;

    public static int customSeekbarBoundless = R.layout.custom_seekbar_boundless;

    public static int preferenceFloatSeekbar = R.layout.preference_float_seekbar;

    public static int dialogMapPreference = R.layout.dialog_map_preference;

}
