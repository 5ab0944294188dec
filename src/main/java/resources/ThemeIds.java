package resources;

import ua.in.citybus.R;

public final class ThemeIds {

    public static int preferencesTheme = R.style.AppTheme_Preferences_Alternate;

}
