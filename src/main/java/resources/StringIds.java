/*
 * Exposes string resource ids for sharing, ad units, billing, the notification channel and the
 * tracking zoom preference as static fields.
 */
package resources;

import ua.in.citybus.R;

public final class StringIds {

    /**
     * This field holds only the resource id. The text itself comes from Resources.getString called
     * with this id.
     */
    public static int archive_password = R.string.archive_password;

    public static int license_key = R.string.license_key;

    public static int share_type = R.string.share_type;

    public static int share_subject = R.string.share_subject;

    public static int share_text = R.string.share_text;

    public static int share_title = R.string.share_title;

    /**
     * Three banner unit ids and one interstitial unit id, each a separate string resource.
     */
    public static int banner_unit_1 = R.string.banner_unit_1;

    public static int banner_unit_2 = R.string.banner_unit_2;

    public static int banner_unit_3 = R.string.banner_unit_3;

    public static int interstitial_unit = R.string.interstitial_unit;

    public static int billingUnavailable = R.string.billing_unavailable;

    public static int subscribe = R.string.subscribe;

    public static int subscriptionActive = R.string.subscription_active;

    public static int adminChannelName = R.string.admin_channel_name;

    public static int adminChannelDescription = R.string.admin_channel_description;

    /**
     * Reads the notification_play_store string, not a resource named after the button.
     */
    public static int playStoreButton = R.string.notification_play_store;

    /**
     * Reads the preferences_tracking_zoom_threshold string.
     */
    public static int trackingZoomThreshold = R.string.preferences_tracking_zoom_threshold;

}
