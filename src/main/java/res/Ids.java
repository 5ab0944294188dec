/*
 * Exposes the view ids of the custom seek bar layout and the map container as static fields.
 */
package res;

import ua.in.citybus.R;

public final class Ids {

    public static int seekbarTitle = R.id.seekbar_title;

    public static int seekbarMin = R.id.seekbar_min;

    public static int seekbarMax = R.id.seekbar_max;

    public static int seekbarValue = R.id.seekbar_value;

    public static int seekbar = R.id.seekbar;

    public static int mapContainer = R.id.map_container;

}
