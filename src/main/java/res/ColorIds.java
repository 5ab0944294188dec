package res;

import ua.in.citybus.R;

public final class ColorIds {

    public static int route_default = R.color.route_default;

    public static int primary = R.color.search_leg_first;

    public static int secondary = R.color.search_leg_second;

    public static int tertiary = R.color.search_transfer;

    public static int text_highlighted = R.color.tracking_text_highlighted;

}
