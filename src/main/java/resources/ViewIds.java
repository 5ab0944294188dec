/*
 * Exposes view ids for the ad container, promo buttons, toolbar, subscription list and items, and
 * the preferences container as static fields.
 */
package resources;

import ua.in.citybus.R;

public final class ViewIds {

    /**
     * The snake-case fields through promo_bmc keep the id name unchanged.
     */
    public static int ad_container = R.id.ad_container;

    public static int promo_layout = R.id.promo_layout;

    public static int promo_share = R.id.promo_share;

    public static int promo_rate = R.id.promo_rate;

    public static int promo_patreon = R.id.promo_patreon;

    public static int promo_bmc = R.id.promo_bmc;

    public static int toolbar = R.id.toolbar;

    /**
     * From here on, camel-case field names read snake-case ids, such as subscriptions_list and
     * progress_bar.
     */
    public static int subscriptionsList = R.id.subscriptions_list;

    public static int progressBar = R.id.progress_bar;

    public static int content = R.id.content;

    public static int promoButtons = R.id.promo_buttons;

    public static int subscriptionTitle = R.id.subscription_title;

    public static int subscriptionDescription = R.id.subscription_description;

    public static int subscriptionPrice = R.id.subscription_price;

    public static int subscriptionBuy = R.id.subscription_buy;

    public static int preferencesContainer = R.id.preferences_container;

}
