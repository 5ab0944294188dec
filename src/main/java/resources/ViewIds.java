package resources;

import ua.in.citybus.R;

public final class ViewIds {

    public static int preferencesContainer = R.id.preferences_container;

}
