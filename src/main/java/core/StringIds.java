/*
 * Holds seven string resource IDs from R.string. The notice_ fields point at the
 * tracking_whats_new_ strings, and db_updated and restart drop the tracking_ prefix.
 */
package core;

import ua.in.citybus.R;

public final class StringIds {

    public static int no_selected_routes = R.string.no_selected_routes;

    public static int notice_title = R.string.tracking_whats_new_title;

    public static int notice_button = R.string.tracking_whats_new_button;

    public static int notice_url = R.string.tracking_whats_new_url;

    public static int notice_message = R.string.tracking_whats_new_message;

    public static int db_updated = R.string.tracking_db_updated;

    public static int restart = R.string.tracking_restart;

}
