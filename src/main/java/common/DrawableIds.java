/*
 * Drawable resource ids for the drawer, the cities screen, and the search screen's result icons
 * and marker, in static fields. The field names follow no single scheme, so check which resource
 * each field holds rather than relying on its name.
 */
package common;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int drawer_logo_placeholder = R.drawable.drawer_logo_placeholder;

    public static int ic_message = R.drawable.ic_message;

    public static int ic_support = R.drawable.ic_support;

    public static int ABOUT_ICON = R.drawable.ic_cities_about;

    public static int placeIcon = R.drawable.ic_search_place;

    public static int stopIcon = R.drawable.ic_search_stop;

    public static int routeIcon = R.drawable.ic_search_route;

    public static int locationIcon = R.drawable.ic_search_online;

    public static int searchIcon = R.drawable.ic_search_other;

    public static int markerDrawable = R.drawable.search_stop_marker;

    public static int pointIcon = R.drawable.ic_search_fav_stop;

}
