package common;

import ua.in.citybus.R;

public final class StringIds {

    public static int favorites_title_selected = R.string.favorites_title_selected;

    public static int favorites_title_empty = R.string.favorites_title_empty;

    public static int alert_routes_not_selected = R.string.alert_routes_not_selected;

}
