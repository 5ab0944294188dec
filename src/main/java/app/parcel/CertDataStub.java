/*
 * Serves binder calls under the descriptor string passed to the superclass. asInterface returns
 * the in-process M_2 when the binder holds one and otherwise builds a p0_2 around it, while z
 * answers transaction codes 1 and 2 from zzd and zzc and returns false for any other code.
 */
package app.parcel;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.parcel.M_2;
import app.parcel.p0_2;

public abstract class CertDataStub extends I1.b_2
    implements M_2 {
  public CertDataStub() {
    super("com.google.android.gms.common.internal.ICertData");
  }

  public static M_2 asInterface(IBinder iBinder) {
    IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
    if (iInterface instanceof M_2) {
      return (M_2)iInterface;
    } else {
      return new p0_2(iBinder);
    }
  }

  @Override
  protected final boolean z(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    switch (code) {
      case 1:
        C1.b_2 wrapper = this.zzd();
        // The no-exception header must come before the payload, because a Binder reply reader
        // checks that header first.
        reply.writeNoException();
        I1.c_2.d(reply, wrapper);
        return true;
      case 2:
        int value;
        value = this.zzc();
        reply.writeNoException();
        reply.writeInt(value);
        return true;
      default:
        return false;
    }
  }
}
