package common;

import ua.in.citybus.R;

public final class ThemeIds {

    public static int b = R.style.Theme_CityBus_Home;

    public static int c = R.style.Theme_CityBus_Home_Light;

    public static int d = R.style.ThemeOverlay_CityBus_Home;

    public static int DARK_THEME = R.style.CitiesTheme;

}
