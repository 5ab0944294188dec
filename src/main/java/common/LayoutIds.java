package common;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int searchLayout = R.layout.fragment_search;

    public static int suggestionItem = R.layout.item_search_suggestion;

}
