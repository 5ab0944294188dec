/*
 * Holds one style ID, R.style.AppTheme_Feedback_Dark, as darkTheme.
 */
package j5;

import ua.in.citybus.R;

public final class ThemeIds {

    public static int darkTheme = R.style.AppTheme_Feedback_Dark;

}
