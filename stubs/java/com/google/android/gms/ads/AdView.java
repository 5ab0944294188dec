// Stand-in for Google Mobile Ads' AdView: an empty banner that reports loaded, or no fill if a test says so.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    /**
     * A second size replaces the first, where the SDK throws IllegalStateException.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Likewise, a second ad unit ID replaces the first instead of throwing.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        boolean noFill = MobileAds.isTestNoFill();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || adListener == null)
                return;
            if (noFill)
                adListener.onAdFailedToLoad(
                        new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
            else
                adListener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
