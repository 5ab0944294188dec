/*
 * Holds string resource ids for the city list and city details screens in static int fields, so
 * other code reads them through this class rather than the generated R class.
 */
package app;

import ua.in.citybus.R;

public final class StringIds {

    public static int nearestCity = R.string.cities_nearest_city;

    public static int open = R.string.cities_open;

    public static int citiesLoadError = R.string.cities_load_error;

    public static int citiesTitle = R.string.cities_title;

    public static int cityTitle = R.string.city_title;

    public static int dbLoadError = R.string.city_db_load_error;

    public static int dbUpdateError = R.string.city_db_update_error;

    public static int dbDate = R.string.city_db_date;

}
