// Stand-in for Audience Network's AdView: an empty banner that reports loaded, or no fill if a test says so.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private static boolean testNoFill;
    private final String placementId;
    private boolean destroyed;

    /**
     * adSize is dropped, unlike Audience Network, which sizes the banner from it.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    /**
     * Test-only, not in the real library: when true, banners fail to load with AdError.NO_FILL;
     * when false (the default) they load.
     */
    public static synchronized void setTestNoFill(boolean noFill) {
        testNoFill = noFill;
    }

    private static synchronized boolean isTestNoFill() {
        return testNoFill;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        boolean noFill = isTestNoFill();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || config.listener == null)
                return;
            if (noFill) {
                config.listener.onError(this, AdError.NO_FILL);
            } else {
                config.listener.onAdLoaded(this);
                // The impression is reported right after the load, seen or not; the real banner
                // reports it only once the ad counts as seen.
                config.listener.onLoggingImpression(this);
            }
        });
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    public static class AdViewLoadConfig {
        private final AdListener listener;

        private AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }

    public static class AdViewLoadConfigBuilder {
        private AdListener listener;

        private AdViewLoadConfigBuilder() {
        }

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }
}
