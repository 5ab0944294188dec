/*
 * Lists the app's subscription products and buys them through Google Play Billing. onCreate builds
 * a BillingClient and connects. When setup succeeds, asynchronous calls run in order:
 * querySubscriptions fetches product details, queryProducts loads owned subscriptions, and
 * postProducts hands both lists to the main thread, where showProducts replaces the progress bar
 * with the list. A row tap starts the purchase flow. onPurchasesUpdated reloads owned purchases,
 * refreshes the adapter and acknowledges completed purchases. A purchaseUpdated flag, kept across
 * recreation, decides where back leads.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import adapters.SubscriptionsAdapter;

import resources.LayoutIds;
import resources.StringIds;
import resources.ThemeIds;
import resources.ViewIds;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ads.Analytics;
import ads.AdsManager;
import ads.AppPreferences;
import ads.UiUtils;

public class SubscriptionsActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View contentView;
    private BillingClient billingClient;
    /**
     * Set when a purchase result comes back OK. It is saved in onSaveInstanceState and restored in
     * onCreate, so recreation does not lose it.
     */
    private boolean purchaseUpdated = false;

    private static void ignoreResult(BillingResult billingResult) {}

    /**
     * Runs on the main thread. If showProducts has not yet created the adapter it returns at once,
     * and nothing is acknowledged on that pass.
     */
    private void acknowledgePurchases(List purchases) {
        if (recyclerView.getAdapter() == null) {
            return;
        }
        ((SubscriptionsAdapter) recyclerView.getAdapter()).setPurchases(purchases);

        for (Object object : purchases) {
            Purchase purchase = (Purchase) object;

            // Only items in PURCHASED state that are not yet acknowledged get acknowledged;
            // pending purchases are left for a later update that reports them as purchased.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                    !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, SubscriptionsActivity::ignoreResult);
            }
        }
    }

    /**
     * The adapter is touched only on the main thread, so the work is posted to the main looper. A
     * non-OK result leaves the list as it is.
     */
    private void onPurchasesLoaded(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            new Handler(Looper.getMainLooper())
                    .post(() -> acknowledgePurchases(purchases));
        }
    }

    private void launchPurchaseFlow(List products, View v, int pos) {
        // Code 0 is BillingResponseCode.OK. If the device does not support subscriptions, the tap
        // does nothing.
        BillingResult responseInfo = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        if (responseInfo.getResponseCode() == 0) {
            if (products == null) {
                return;
            }
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails((SkuDetails) products.get(pos))
                    .build();
            billingClient.launchBillingFlow(this, billingFlowParams);
        }
    }

    private void showProducts(List products, List purchases) {
        SubscriptionsAdapter adapter = new SubscriptionsAdapter(products, purchases,
                (view, position) -> launchPurchaseFlow(products, view, position));

        // The progress bar stays visible until both queries have succeeded, because this is the
        // only place that hides it.
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(adapter);
    }

    private void postProducts(List products, BillingResult billingResult, List purchases) {
        // Only a successful purchase query shows the list; any other code leaves the screen in its
        // loading state.
        if (billingResult.getResponseCode() == 0) {
            new Handler(Looper.getMainLooper())
                    .post(() -> showProducts(products, purchases));
        }
    }

    /**
     * Second step: with product details loaded, the user's current subscriptions are fetched
     * before anything is displayed.
     */
    private void queryProducts(BillingResult billingResult, List products) {
        if (billingResult.getResponseCode() == 0) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) ->
                    postProducts(products, result, purchases));
        }
    }

    private void querySubscriptions() {
        // The ids come from Analytics.getSubscriptionSkus, and only SUBS-type details are
        // requested.
        List<String> skuList = Arrays.asList(Analytics.getSubscriptionSkus());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), this::queryProducts);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchaseUpdated = true;
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this::onPurchasesLoaded);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("value", billingResult.getResponseCode());
            FirebaseAnalytics.getInstance(this)
                    .logEvent("in_app_purchase_cancel", bundle);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Same rule as the settings screen: default keeps the system language, and any other value
        // becomes the locale before views are inflated.
        String lang = AppPreferences.getAppLanguage();
        Context localizedContext = !lang.equals("default") ? UiUtils.setLocale(base, new Locale(lang)) : base;
        super.attachBaseContext(localizedContext);
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = getIntent().getExtras();

        // Only a caller 1 opener with a completed purchase restarts MainActivity with CLEAR_TOP.
        // Any other case, such as caller 2 from settings, missing extras or no purchase, falls
        // back to normal back navigation.
        if (purchaseUpdated && bundle != null && bundle.getInt("caller") == 1) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppPreferences.getAppStyle() == 1) {
            setTheme(ThemeIds.alternateTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.subscriptionsActivity);
        // A fresh start begins with false; after recreation the saved value is restored.
        purchaseUpdated = savedInstanceState != null && savedInstanceState.getBoolean("purchase_updated", false);
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow reaches onBackPressed through onSupportNavigateUp, so it follows the same
        // caller rule as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(ViewIds.subscriptionsList);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        contentView = findViewById(ViewIds.content);
        LinearLayout layout = (LinearLayout) findViewById(ViewIds.promoButtons);
        layout.setVisibility(View.VISIBLE);
        AdsManager.bindPromoButtons(layout, this);
        LinearLayoutManager linearLayoutManager;
        float deviceWidth = UiUtils.getScreenWidthDp(this);

        // Two columns on wide screens
        if (deviceWidth >= 590f) {
            // GridLayoutManager extends LinearLayoutManager, so either fits the variable. A screen
            // 600 dp wide gets two columns; one 411 dp wide gets one.
            linearLayoutManager = new GridLayoutManager(this, 2);
        } else {
            linearLayoutManager = new LinearLayoutManager(this);
        }
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        Analytics.logScreen(this, "subscriptions");
        // This activity is the purchase listener, so every purchase result arrives in
        // onPurchasesUpdated. enablePendingPurchases lets a purchase finish later after a PENDING
        // state.
        billingClient = BillingClient
                .newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Queries start only after setup reports OK (0). Otherwise a long toast says
                // billing is unavailable, and the progress bar stays.
                if (billingResult.getResponseCode() == 0) {
                    querySubscriptions();
                } else {
                    UiUtils.showToast(SubscriptionsActivity.this,
                            SubscriptionsActivity.this.getString(StringIds.billingUnavailable), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the flag so onBackPressed still sees a completed purchase after a configuration
        // change.
        outState.putBoolean("purchase_updated", purchaseUpdated);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
