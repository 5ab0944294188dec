package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import resources.ViewIds;

@RunWith(ObjectBoxTestRunner.class)
@Config(application = HomeTest.SavedCityApplication.class)
public class AdsTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void enableAds() {
        System.setProperty("remoteconfig.ads_enabled", "true");
    }

    @After
    public void tearDown() {
        controller.close();
        System.clearProperty("remoteconfig.ads_enabled");
        MobileAds.setTestNoFill(false);
        com.facebook.ads.AdView.setTestNoFill(false);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void withAdsEnabledTheBannerShows() {
        MainActivity activity = start();

        FrameLayout container = activity.findViewById(ViewIds.ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof AdView);
        assertEquals(View.GONE, activity.findViewById(ViewIds.promo_layout).getVisibility());
    }

    @Test
    public void whenEveryAdFailsThePromoButtonsShowAndStartTheirIntents() {
        MobileAds.setTestNoFill(true);
        com.facebook.ads.AdView.setTestNoFill(true);
        MainActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.promo_layout).getVisibility());
        activity.findViewById(ViewIds.promo_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(ViewIds.promo_rate).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("details?id=ua.in.citybus"));
    }
}
