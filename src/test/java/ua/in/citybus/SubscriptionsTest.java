/*
 * Tests the subscription shop screen against a billing client whose owned purchases are set for
 * each test through BillingClient.setTestPurchases. openShop starts the activity and idles the
 * main looper, so the connection, SKU and purchase answers posted there arrive. It then lays out
 * the list so that its rows exist. One test buys through the billing flow, which answers
 * USER_CANCELED. The other preloads an owned yearly subscription.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Collections;

import resources.ViewIds;

@RunWith(ObjectBoxTestRunner.class)
public class SubscriptionsTest {

    /**
     * The purchase list is static in BillingClient, so without this reset a purchase set by one
     * test would still be owned in the next.
     */
    @After
    public void clearPurchases() {
        BillingClient.setTestPurchases(null);
    }

    private RecyclerView openShop() {
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(ViewIds.subscriptionsList);
        // The list is measured and laid out by hand in a 1080 by 1920 frame; without that pass
        // RecyclerView binds no rows and findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private Button buyButton(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(ViewIds.subscriptionBuy);
    }

    @Test
    public void shopListsTheSubscriptionsAndAPurchaseStaysUnpaid() {
        RecyclerView list = openShop();

        // One row for each of the three SKUs the billing client knows.
        assertEquals(3, list.getAdapter().getItemCount());
        TextView price = list.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.subscriptionPrice);
        assertFalse(price.getText().toString().isEmpty());
        assertTrue(buyButton(list, 0).isEnabled());

        buyButton(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The store answers that nothing was bought: the cancel is logged and nothing turns active.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(list.getContext());
        // Only the last logged event is checked, so events logged while the shop opened do not
        // matter.
        assertEquals("in_app_purchase_cancel", analytics.getLoggedEvents().get(analytics.getLoggedEvents().size() - 1).first);
        assertTrue(buyButton(list, 0).isEnabled());
    }

    @Test
    public void aBoughtSubscriptionShowsActive() throws Exception {
        // purchaseState 0 means purchased in Play Billing's purchase JSON, and acknowledged true
        // means the app has no acknowledgement to send.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                "{\"productId\":\"subscription_year\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "")));

        RecyclerView list = openShop();

        TextView title = list.findViewHolderForAdapterPosition(2).itemView.findViewById(ViewIds.subscriptionTitle);
        assertEquals("Yearly subscription", title.getText().toString());
        // Row 2 is the owned yearly plan, so its buy button is off, while the monthly plan in row
        // 0 can still be bought.
        assertFalse(buyButton(list, 2).isEnabled());
        assertTrue(buyButton(list, 0).isEnabled());
    }
}
