/*
 * Holds two R.xml resource IDs; only DEFAULTS points at remote_config_defaults.
 */
package common;

import ua.in.citybus.R;

public final class RemoteConfigDefaults {

    public static int DEFAULTS = R.xml.remote_config_defaults;

    public static int preferences_marker = R.xml.preferences_marker;

}
