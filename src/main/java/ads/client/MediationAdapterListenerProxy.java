/*
 * Client-side proxy that forwards each MediationAdapterListener callback to a remote binder. Each
 * method takes a data parcel from obtainData, writes its arguments in a fixed order and sends it
 * under a method-specific transaction code. The codes and argument order form the wire format the
 * receiving side decodes, and no method returns a value.
 */
package ads.client;

import android.os.IBinder;
import android.os.Parcel;

import ads.internal.RewardItemParcel;

public final class MediationAdapterListenerProxy extends BinderProxy implements MediationAdapterListener {
    MediationAdapterListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
    }

    @Override
    public final void onAdFailedToLoad(int i) {
        // A plain failure sends only the error code, under code 3. The message variant uses code
        // 22 and writes the string after the code.
        Parcel data = obtainData();
        data.writeInt(i);
        sendTransaction(3, data);
    }

    @Override
    public final void onAdFailedToLoadWithMessage(int i, String message) {
        Parcel data = obtainData();
        data.writeInt(i);
        data.writeString(message);
        sendTransaction(22, data);
    }

    /**
     * Callbacks without arguments send an empty data parcel; only the transaction code tells them
     * apart.
     */
    @Override
    public final void onAdLoaded() {
        sendTransaction(1, obtainData());
    }

    @Override
    public final void onAppEvent(String name, String value) {
        Parcel data = obtainData();
        data.writeString(name);
        data.writeString(value);
        sendTransaction(9, data);
    }

    @Override
    public final void onAdOpened() {
        sendTransaction(2, obtainData());
    }

    @Override
    public final void onAdClosed() {
        sendTransaction(6, obtainData());
    }

    @Override
    public final void onAdClicked() {
        sendTransaction(5, obtainData());
    }

    @Override
    public final void onAdLeftApplication() {
        sendTransaction(8, obtainData());
    }

    @Override
    public final void onUserEarnedReward(RewardItemParcel rewardItemParcel) {
        Parcel data = obtainData();
        ParcelUtils.writeParcelable(data, rewardItemParcel);
        sendTransaction(23, data);
    }

    @Override
    public final void onCustomClick(NativeCustomTemplateAd nativeCustomTemplateAd, String value) {
        Parcel data = obtainData();
        // The ad goes out as a strong binder followed by the string, the same order in which
        // CustomClickListenerStub reads its click arguments.
        ParcelUtils.writeStrongInterface(data, nativeCustomTemplateAd);
        data.writeString(value);
        sendTransaction(10, data);
    }
}
