/*
 * Exposes the id of the preferences XML resource as one field.
 */
package resources;

import ua.in.citybus.R;

public final class RemoteConfigDefaults {

    public static int preferences = R.xml.preferences;

}
