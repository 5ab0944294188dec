package common;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int ABOUT_ICON = R.drawable.ic_cities_about;

}
