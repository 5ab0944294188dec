package res;

import ua.in.citybus.R;

public final class StringIds {

    public static int priceFormat = R.string.price_format;

    public static int priceRangeFormat = R.string.price_range_format;

    public static int currencySymbol = R.string.currency_symbol;

    public static int startLabel = R.string.search_start_label;

    public static int endLabel = R.string.search_end_label;

}
