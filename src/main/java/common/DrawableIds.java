package common;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int k = R.drawable.drawer_logo_placeholder;

    public static int t = R.drawable.ic_message;

    public static int B = R.drawable.ic_support;

    public static int ABOUT_ICON = R.drawable.ic_cities_about;

}
