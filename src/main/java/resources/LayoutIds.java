package resources;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int preferencesActivity = R.layout.activity_preferences;

}
