/*
 * Exposes the ids of four raw map style resources as static fields.
 */
package res;

import ua.in.citybus.R;

public final class MapIconRes {

    public static int poiStyle = R.raw.map_style_poi;

    public static int plainStyle = R.raw.map_style_plain;

    public static int map_style = R.raw.map_style;

    public static int map_style_nopoi = R.raw.map_style_nopoi;

}
