package common;

import ua.in.citybus.R;

public final class ThemeIds {

    public static int DARK_THEME = R.style.CitiesTheme;

}
