/*
 * Exposes the alternate no-action-bar theme and the preferences theme style ids.
 */
package resources;

import ua.in.citybus.R;

public final class ThemeIds {

    public static int alternateTheme = R.style.AppTheme_Alternate_NoActionBar;

    public static int preferencesTheme = R.style.AppTheme_Preferences_Alternate;

}
