/*
 * Holds four style resource IDs from R.style; DARK_THEME points at CitiesTheme, and the others
 * keep their R names.
 */
package common;

import ua.in.citybus.R;

public final class ThemeIds {

    public static int Theme_CityBus_Home = R.style.Theme_CityBus_Home;

    public static int Theme_CityBus_Home_Light = R.style.Theme_CityBus_Home_Light;

    public static int ThemeOverlay_CityBus_Home = R.style.ThemeOverlay_CityBus_Home;

    public static int DARK_THEME = R.style.CitiesTheme;

}
