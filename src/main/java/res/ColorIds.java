package res;

import ua.in.citybus.R;

public final class ColorIds {

    public static int route_default = R.color.route_default;

}
