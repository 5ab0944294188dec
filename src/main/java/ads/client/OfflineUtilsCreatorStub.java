/*
 * Converts an IBinder to an OfflineUtilsCreator. It returns the local object when the binder is in
 * this process, a proxy otherwise, and null for a null binder.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;

public abstract class OfflineUtilsCreatorStub extends BinderStub implements OfflineUtilsCreator {
    public static OfflineUtilsCreator asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.offline.IOfflineUtilsCreator");
        return localInterface instanceof OfflineUtilsCreator ? (OfflineUtilsCreator) localInterface : new OfflineUtilsCreatorProxy(iBinder);
    }

    /**
     * This constructor gives the base stub a null descriptor, and no dispatch is defined in this
     * class.
     */
    protected OfflineUtilsCreatorStub() {
        super(null);
    }
}
