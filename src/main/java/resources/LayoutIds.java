/*
 * Exposes the layout ids of the subscriptions activity, the subscription item and the preferences
 * activity.
 */
package resources;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int subscriptionsActivity = R.layout.activity_subscriptions;

    public static int subscriptionItem = R.layout.item_subscription;

    public static int preferencesActivity = R.layout.activity_preferences;

}
