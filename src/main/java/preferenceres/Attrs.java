/*
 * Holds the attribute id of the seek bar preference style in one static field.
 */
package preferenceres;

import ua.in.citybus.R;

public final class Attrs {

    public static int seekBarPreferenceStyle = R.attr.seekBarPreferenceStyle;

}
