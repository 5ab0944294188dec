/*
 * Declares the Binder interface of a mediation adapter: calls that load each ad format, lifecycle
 * calls such as pause, resume, show and destroy, and getters for version info, ad objects and
 * controllers. MediationAdapterStub maps each method to a transaction code and unmarshals its
 * arguments. Most load calls take a wrapped object, a request parcel, one or two strings and a
 * listener the adapter can report results to.
 */
package ads.client;

import android.os.Bundle;
import android.os.IInterface;

import ads.internal.AdRequestParcel;
import ads.internal.AdSize2;
import ads.internal.VersionInfoParcel;
import ads.wrapper.ObjectWrapper;

import java.util.List;

public interface MediationAdapter extends IInterface {
    Bundle getAdapterVersionInfo();

    AdCallbacks getAdCallbacks();

    ObjectWrapper getContextWrapper();

    AdInfo getAdInfo();

    AdInfo getBannerView();

    Bundle getSdkInfo();

    Bundle getSdkVersionInfo();

    VersionInfoParcel getVersionInfo();

    NativeCustomTemplateAd getNativeCustomTemplateAd();

    VideoController getVideoController();

    void initialize(ObjectWrapper objectWrapper);

    boolean isInitialized();

    /**
     * Unlike the other load calls, this one takes no wrapper and no listener or callback.
     */
    void loadAdWithConfig(AdRequestParcel adRequestParcel, String value, String extraValue);

    /**
     * The only load call that also takes an ad config parcel and a list; through the stub, the
     * list arrives as strings.
     */
    void loadAdWithSignals(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String value, String extraValue, MediationAdapterListener mediationAdapterListener, AdConfigParcel adConfigParcel, List list);

    void loadAppOpenAd(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String value, MediationAdapterListener mediationAdapterListener);

    void loadBannerAd(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String value, String extraValue, MediationAdapterListener mediationAdapterListener);

    void loadBannerAdWithSize(ObjectWrapper objectWrapper, AdSize2 adSize2, AdRequestParcel adRequestParcel, String value, MediationAdapterListener mediationAdapterListener);

    void loadBannerAdWithSizeAndId(ObjectWrapper objectWrapper, AdSize2 adSize2, AdRequestParcel adRequestParcel, String value, String extraValue, MediationAdapterListener mediationAdapterListener);

    void loadInterstitialAd(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String value, MediationAdapterListener mediationAdapterListener);

    void loadNativeAd(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String value, MediationAdapterListener mediationAdapterListener);

    /**
     * Reports through an AdResponseCallback instead of a MediationAdapterListener. Its second
     * string comes after the callback, matching the order in which the stub reads them.
     */
    void loadNativeAdWithMapper(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String value, AdResponseCallback adResponseCallback, String extraValue);

    void loadRewardedAd(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String value, MediationAdapterListener mediationAdapterListener);

    void loadRewardedInterstitialAd(ObjectWrapper objectWrapper, AdSize2 adSize2, AdRequestParcel adRequestParcel, String value, String extraValue, MediationAdapterListener mediationAdapterListener);

    void pause();

    void registerView(ObjectWrapper objectWrapper);

    void resume();

    void setAdMetadata(AdRequestParcel adRequestParcel, String value);

    void setContext(ObjectWrapper objectWrapper);

    void setMuted(boolean muted);

    /**
     * Through the stub, the list arrives as typed MappingParcel entries.
     */
    void setNativeMappings(ObjectWrapper objectWrapper, NativeMappingCallback nativeMappingCallback, List list);

    /**
     * Through the stub, the list arrives as a list of strings.
     */
    void setSignalsCallback(ObjectWrapper objectWrapper, AdResponseCallback adResponseCallback, List list);

    void setUnityContext(ObjectWrapper objectWrapper);

    void show();

    void start();

    void destroy();
}
