// Stand-in for Google Mobile Ads' InterstitialAd: loads, or no fill if a test says so, and "shows" with no screen.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    private static int testShownCount;
    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        boolean noFill = MobileAds.isTestNoFill();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill)
                loadCallback.onAdFailedToLoad(
                        new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
            else
                loadCallback.onAdLoaded(new InterstitialAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Test-only, not in the real library: how many interstitials were shown. */
    public static synchronized int getTestShownCount() {
        return testShownCount;
    }

    /** Shown and dismissed at once. */
    public void show(Activity activity) {
        synchronized (InterstitialAd.class) {
            testShownCount++;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null)
                return;
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
