package core;

import ua.in.citybus.R;

public final class StringIds {

    public static int no_selected_routes = R.string.no_selected_routes;

}
