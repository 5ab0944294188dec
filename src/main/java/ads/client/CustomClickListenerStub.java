/*
 * Receives custom-click callbacks over Binder. asInterface turns an IBinder into a
 * CustomClickListener. dispatchTransaction unpacks call 1 into a native custom template ad and a
 * string, then hands both to onCustomClick, which subclasses implement.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class CustomClickListenerStub extends BinderStub implements CustomClickListener {
    public CustomClickListenerStub() {
        super("com.google.android.gms.ads.internal.formats.client.IOnCustomClickListener");
    }

    /**
     * Returns the local object when the binder belongs to this process, so no marshalling is
     * needed. Any other binder is wrapped in a CustomClickListenerProxy, and a null binder gives
     * null.
     */
    public static CustomClickListener asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnCustomClickListener");
        return localInterface instanceof CustomClickListener ? (CustomClickListener) localInterface : new CustomClickListenerProxy(iBinder);
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Only code 1 is handled; any other code returns false without reading data or writing a
        // reply.
        if (code != 1) {
            return false;
        }
        // Arguments are read in the order the sender wrote them, the ad binder first and then the
        // string. A null binder is passed on to onCustomClick as a null ad.
        IBinder binder = data.readStrongBinder();
        NativeCustomTemplateAd nativeCustomTemplateAd;
        if (binder == null) {
            nativeCustomTemplateAd = null;
        } else {
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeCustomTemplateAd");
            nativeCustomTemplateAd = localInterface instanceof NativeCustomTemplateAd ? (NativeCustomTemplateAd) localInterface : new NativeCustomTemplateAdProxy(binder);
        }
        String value = data.readString();
        ParcelUtils.enforceNoDataAvail(data);
        onCustomClick(nativeCustomTemplateAd, value);
        reply.writeNoException();
        return true;
    }
}
