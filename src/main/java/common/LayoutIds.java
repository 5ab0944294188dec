package common;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int c = R.layout.activity_main;

    public static int ACTIVITY_CITIES = R.layout.activity_cities;

    public static int Y = R.layout.activity_marker_customize;

    public static int searchLayout = R.layout.fragment_search;

    public static int suggestionItem = R.layout.item_search_suggestion;

}
