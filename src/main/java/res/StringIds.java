package res;

import ua.in.citybus.R;

public final class StringIds {

    public static int priceFormat = R.string.price_format;

    public static int priceRangeFormat = R.string.price_range_format;

    public static int currencySymbol = R.string.currency_symbol;

    public static int direction_loop = R.string.direction_loop;

    public static int direction_forward = R.string.direction_forward;

    public static int direction_backward = R.string.direction_backward;

    public static int route_hours = R.string.route_hours;

    public static int route_interval = R.string.route_interval;

    public static int data_source = R.string.data_source;

}
