package res;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int routesMapDialog = R.layout.dialog_routes_map;

}
