/*
 * Proxy that asks a remote creator for an OfflineUtils object. It writes the wrapper, the request
 * and a version int, then sends call 1. The returned binder becomes a local object when it is in
 * this process, or an OfflineUtilsProxy otherwise.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import ads.wrapper.ObjectWrapper;

public final class OfflineUtilsCreatorProxy extends BinderProxy implements OfflineUtilsCreator {
    OfflineUtilsCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.offline.IOfflineUtilsCreator");
    }

    @Override
    public final OfflineUtils createOfflineUtils(ObjectWrapper objectWrapper, OfflineRequestParcel offlineRequestParcel, int i) {
        Parcel data = obtainData();
        ParcelUtils.writeStrongInterface(data, objectWrapper);
        ParcelUtils.writeStrongInterface(data, offlineRequestParcel);
        // A fixed version number is sent; the int argument is not used.
        data.writeInt(241806000);
        Parcel reply = transactWithReply(1, data);
        IBinder readStrongBinder = reply.readStrongBinder();
        OfflineUtils offlineUtils = null;
        // A null binder in the reply leaves the result null, so callers must handle a missing
        // OfflineUtils.
        if (readStrongBinder != null) {
            IInterface localInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.offline.IOfflineUtils");
            offlineUtils = localInterface instanceof OfflineUtils ? (OfflineUtils) localInterface : new OfflineUtilsProxy(readStrongBinder);
        }
        // The reply is recycled only after its binder has been read, because a recycled parcel
        // must not be read.
        reply.recycle();
        return offlineUtils;
    }
}
