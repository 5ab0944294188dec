/*
 * Holds the IDs of two raw resources, taken from R.raw when the class initializes.
 */
package common;

import ua.in.citybus.R;

public final class MapIconRes {

    public static int map_style_poi = R.raw.map_style_poi;

    public static int map_style_plain = R.raw.map_style_plain;

}
