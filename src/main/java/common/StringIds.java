package common;

import ua.in.citybus.R;

public final class StringIds {

    public static int TITLE_CITIES = R.string.cities_title;

    public static int ABOUT_TITLE = R.string.cities_about_title;

    public static int ABOUT_MESSAGE = R.string.cities_about_message;

    public static int PRESS_BACK_AGAIN = R.string.cities_press_back_again;

}
