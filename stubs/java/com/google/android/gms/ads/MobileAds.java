// Stand-in for Google Mobile Ads' MobileAds: nothing to initialise; holds the test setting for unfilled ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean testNoFill;

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    /**
     * Test-only, not in the real library: when true, banners and interstitials fail to load with
     * AdRequest.ERROR_CODE_NO_FILL; when false (the default) they load.
     */
    public static synchronized void setTestNoFill(boolean noFill) {
        testNoFill = noFill;
    }

    /** Test-only, not in the real library: the setting above. */
    public static synchronized boolean isTestNoFill() {
        return testNoFill;
    }
}
