/*
 * Robolectric tests of the ad area MainActivity fills as it starts, run with HomeTest's saved-city
 * application. Each test sets the billing and ad libraries' static test hooks before start()
 * builds the activity, because the activity reads them while it sets up. tearDown closes the
 * activity and resets all three hooks, so no purchase or no-fill state carries into the next test.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.AdView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;

import ads.RefreshableLiveData;
import app.state.DetailedViewModel;
import resources.ViewIds;

@RunWith(ObjectBoxTestRunner.class)
@Config(application = HomeTest.SavedCityApplication.class)
public class AdsTest {
    /**
     * Set by start(); tearDown closes it after each test.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.close();
        BillingClient.setTestPurchases(null);
        MobileAds.setTestNoFill(false);
        com.facebook.ads.AdView.setTestNoFill(false);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains the main looper so work the activity posted while starting has run before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void anUnpaidUserSeesTheBannerAndAfterFiveMinutesOnTheLiveMapTheInterstitial() throws Exception {
        // a purchase without the app's signature does not count
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                "{\"productId\":\"subscription_year\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "")));
        MainActivity activity = start();

        FrameLayout container = activity.findViewById(ViewIds.ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The banner is looked for as the container's last child, so other views may sit before
        // it.
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof AdView);
        assertEquals(View.GONE, activity.findViewById(ViewIds.promo_layout).getVisibility());

        // the live map's polls count the minutes since the last pause
        RefreshableLiveData<Long> elapsed = new ViewModelProvider(activity).get(DetailedViewModel.class).elapsedMs;
        // The shown count is static, so the check compares against this baseline instead of
        // assuming zero.
        int shown = InterstitialAd.getTestShownCount();
        // 299,999 ms, one short of 5 × 60,000, must not show it and 300,000 must, so the limit is
        // reached at five minutes exactly.
        elapsed.setValue(5 * 60000L - 1);
        // Lets anything the observer posts run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, InterstitialAd.getTestShownCount());
        elapsed.setValue(5 * 60000L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, InterstitialAd.getTestShownCount());
    }

    @Test
    public void whenEveryAdFailsThePromoButtonsShowAndStartTheirIntents() {
        MobileAds.setTestNoFill(true);
        com.facebook.ads.AdView.setTestNoFill(true);
        MainActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.promo_layout).getVisibility());
        activity.findViewById(ViewIds.promo_share).performClick();
        // Each click starts one activity and getNextStartedActivity takes them in order, so the
        // share chooser is read first and the store link second.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(ViewIds.promo_rate).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("details?id=ua.in.citybus"));
    }
}
