// Stand-in for Play Billing's BillingClient (4.x shape): its own SKU table, every purchase canceled, nothing owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** The SKUs this stand-in knows (made-up prices): id, title, description, price, period. */
    private static final String[][] SKUS = {
            {"subscription_month", "Monthly subscription", "No ads for a month", "UAH 39.00", "P1M"},
            {"subscription_half_year", "Half-year subscription", "No ads for six months", "UAH 199.00", "P6M"},
            {"subscription_year", "Yearly subscription", "No ads for a year", "UAH 349.00", "P1Y"},
    };
    private static List<Purchase> testPurchases = Collections.emptyList();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the real builder needs it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test-only, not in the real library, and the only way to own something: the purchases that
     * queryPurchasesAsync answers from now on (null or empty: none). Build them with
     * new Purchase(json, signature); the app still checks each signature.
     */
    public static synchronized void setTestPurchases(List<Purchase> purchases) {
        testPurchases = purchases == null ? Collections.emptyList() : new ArrayList<>(purchases);
    }

    private static synchronized List<Purchase> testPurchases() {
        return new ArrayList<>(testPurchases);
    }

    /**
     * Setup always finishes with OK on the next turn of the main looper; the real client can
     * report failures such as an unavailable billing service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * Any feature counts as supported while connected, whereas the real client can answer
     * FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result();
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult result = result();
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList())
            for (String[] row : SKUS)
                if (row[0].equals(sku))
                    details.add(skuDetails(row, params.getSkuType()));
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result,
                result.getResponseCode() == BillingResponseCode.OK ? details : null));
    }

    private static SkuDetails skuDetails(String[] row, String type) {
        try {
            return new SkuDetails(new JSONObject()
                    .put("productId", row[0]).put("type", type)
                    .put("title", row[1]).put("description", row[2])
                    .put("price", row[3]).put("subscriptionPeriod", row[4])
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test purchases are answered for either SKU type. */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        BillingResult result = result();
        List<Purchase> purchases = result.getResponseCode() == BillingResponseCode.OK
                ? testPurchases() : Collections.emptyList();
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result, purchases));
    }

    /** Nothing is shown and nothing is bought: the listener hears USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result();
        if (result.getResponseCode() == BillingResponseCode.OK)
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = result();
        // The acknowledgement changes nothing, since its params are unused and the test purchases
        // keep their JSON.
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here. In the 4.x library, build() refuses a builder on which this was not
         * called, but this build() checks only the listener.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }
}
