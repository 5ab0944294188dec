package common;

import ua.in.citybus.R;

public final class ViewIds {

    public static int CONTENT = R.id.cities_content;

    public static int TOOLBAR = R.id.cities_toolbar;

    public static int MENU_ABOUT = R.id.cities_about;

}
