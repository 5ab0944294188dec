package resources;

import ua.in.citybus.R;

public final class StringIds {

    public static int archive_password = R.string.archive_password;

    public static int adminChannelName = R.string.admin_channel_name;

    public static int adminChannelDescription = R.string.admin_channel_description;

    public static int playStoreButton = R.string.notification_play_store;

}
