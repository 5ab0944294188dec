/*
 * Client-side Binder proxy that sends calls to a remote billing interface, whose descriptor string
 * is passed to the superclass. Each method gets a request Parcel from z() and writes its arguments
 * in a fixed order. It sends the request with B under a numeric transaction code, reads either an
 * int or a Bundle from the reply, and recycles the reply before returning. The remote side reads
 * the fields in the same order, so each method's write sequence and code must stay matched to it.
 */
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class d0_2 extends f2_2 implements c1_2 {
    @Override
    public final int P1(int i, String str, String str2) throws RemoteException {
        Parcel data = z();
        data.writeInt(i);
        data.writeString(str);
        data.writeString(str2);
        // Transaction code 1 carries an int and two strings, and its result is a plain int read
        // straight from the reply.
        Parcel reply = B(1, data);
        int readInt = reply.readInt();
        // The reply is recycled only after its value is read, because a recycled Parcel must not
        // be read again.
        reply.recycle();
        return readInt;
    }

    @Override
    public final int X2(int i, String str, String str2, Bundle bundle) throws RemoteException {
        Parcel data = z();
        data.writeInt(i);
        data.writeString(str);
        data.writeString(str2);
        // Bundle arguments are always written through h2_2.b after the plain fields, and Bundle
        // replies are decoded through h2_2.a with Bundle.CREATOR.
        h2_2.b(data, bundle);
        Parcel reply = B(10, data);
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final Bundle e3(int i, String str, String str2, String str3) throws RemoteException {
        Parcel data = z();
        data.writeInt(3);
        data.writeString(str);
        data.writeString(str2);
        data.writeString(str3);
        Parcel reply = B(4, data);
        Bundle bundle = (Bundle) h2_2.a(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle;
    }

    @Override
    public final Bundle f4(int i, String str, String str2, Bundle bundle) throws RemoteException {
        Parcel data = z();
        data.writeInt(9);
        data.writeString(str);
        data.writeString(str2);
        h2_2.b(data, bundle);
        Parcel reply = B(902, data);
        Bundle bundle2 = (Bundle) h2_2.a(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle2;
    }

    @Override
    public final Bundle l1(int i, String str, String str2, String str3, String str4, Bundle bundle) throws RemoteException {
        Parcel data = z();
        data.writeInt(i);
        data.writeString(str);
        data.writeString(str2);
        data.writeString(str3);
        // A null string is written in this slot, so the remote side still receives five leading
        // fields before the Bundle.
        data.writeString(null);
        h2_2.b(data, bundle);
        Parcel reply = B(8, data);
        Bundle bundle2 = (Bundle) h2_2.a(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle2;
    }

    @Override
    public final Bundle r3(int i, String str, String str2, String str3, Bundle bundle) throws RemoteException {
        Parcel data = z();
        data.writeInt(i);
        data.writeString(str);
        data.writeString(str2);
        data.writeString(str3);
        h2_2.b(data, bundle);
        Parcel reply = B(11, data);
        Bundle bundle2 = (Bundle) h2_2.a(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle2;
    }

    @Override
    public final Bundle v3(int i, String str, String str2, String str3, String str4) throws RemoteException {
        Parcel data = z();
        data.writeInt(3);
        data.writeString(str);
        data.writeString(str2);
        data.writeString(str3);
        data.writeString(null);
        Parcel reply = B(3, data);
        Bundle bundle = (Bundle) h2_2.a(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle;
    }

    @Override
    public final Bundle w1(int i, String str, String str2, Bundle bundle) throws RemoteException {
        Parcel data = z();
        data.writeInt(3);
        data.writeString(str);
        data.writeString(str2);
        h2_2.b(data, bundle);
        Parcel reply = B(2, data);
        Bundle bundle2 = (Bundle) h2_2.a(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle2;
    }

    @Override
    public final Bundle y0(int i, String str, String str2, Bundle bundle, Bundle bundle2) throws RemoteException {
        Parcel data = z();
        data.writeInt(i);
        data.writeString(str);
        data.writeString(str2);
        h2_2.b(data, bundle);
        h2_2.b(data, bundle2);
        // Codes 901 and 902 follow the same marshalling pattern as the small codes, and here two
        // Bundles are written back to back in argument order.
        Parcel reply = B(901, data);
        Bundle bundle3 = (Bundle) h2_2.a(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle3;
    }

    d0_2(IBinder iBinder) {
        super(iBinder, "com.android.vending.billing.IInAppBillingService");
    }
}
