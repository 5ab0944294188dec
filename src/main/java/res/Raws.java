/*
 * Exposes the raw map style picker resource id under the name mapStyle.
 */
package res;

import ua.in.citybus.R;

public final class Raws {

    public static int mapStyle = R.raw.map_style_picker;

}
