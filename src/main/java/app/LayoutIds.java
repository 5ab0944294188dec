/*
 * Exposes three layout resource ids, for the cities list and a city's views, as static fields.
 */
package app;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int citiesFragment = R.layout.fragment_cities;

    public static int cityFragment = R.layout.fragment_city;

    public static int cityItem = R.layout.item_city;

}
