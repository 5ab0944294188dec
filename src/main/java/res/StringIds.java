package res;

import ua.in.citybus.R;

public final class StringIds {

    public static int priceFormat = R.string.price_format;

    public static int priceRangeFormat = R.string.price_range_format;

    public static int currencySymbol = R.string.currency_symbol;

    public static int unnamed_favourite = R.string.unnamed_favourite;

    public static int fav_routes_hint = R.string.fav_routes_hint;

    public static int fav_stops_hint = R.string.fav_stops_hint;

    public static int tab_routes = R.string.tab_routes;

    public static int tab_stops = R.string.tab_stops;

    public static int no_routes_selected = R.string.no_routes_selected;

    public static int save_favourite = R.string.save_favourite;

    public static int startLabel = R.string.search_start_label;

    public static int endLabel = R.string.search_end_label;

}
