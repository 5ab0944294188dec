/*
 * Holds four R.raw IDs: day and night variants, each with and without the _poi suffix.
 */
package core;

import ua.in.citybus.R;

public final class MapIconRes {

    public static int map_style_day = R.raw.map_style_day;

    public static int map_style_day_poi = R.raw.map_style_day_poi;

    public static int map_style_night = R.raw.map_style_night;

    public static int map_style_night_poi = R.raw.map_style_night_poi;

}
