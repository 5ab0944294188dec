/*
 * Exposes the notification, Play Store and link icon drawable ids as static fields.
 */
package resources;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int notificationIcon = R.drawable.ic_stat_notification;

    public static int playStoreIcon = R.drawable.ic_action_play_store;

    public static int linkIcon = R.drawable.ic_action_link;

}
