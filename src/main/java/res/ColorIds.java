package res;

import ua.in.citybus.R;

public final class ColorIds {

    public static int route_default = R.color.route_default;

    public static int text_highlighted = R.color.tracking_text_highlighted;

}
