/*
 * String resource ids used by the stops screen, in static fields.
 */
package app.common;

import ua.in.citybus.R;

public final class StringIds {

    public static int stop_name_transition = R.string.stop_name_transition;

    public static int stop_saved = R.string.stop_saved;

    public static int stop_deleted = R.string.stop_deleted;

}
