/*
 * Rebuilds a ListParcel from a parcel: field 1 fills the code and field 2 the item list, and they
 * stay at 0 and null when absent.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.parcel.l_2;

public final class ListParcelCreator implements Parcelable.Creator<ListParcel> {

  @Override
  public final ListParcel createFromParcel(Parcel parcel) {
    int metadata = w1.b_2.y(parcel);
    int code = 0;
    List<l_2> items = null;

    // The loop ends at the bound returned by w1.b_2.y, and ids other than 1 and 2 go to w1.b_2.x.
    while (parcel.dataPosition() < metadata) {
      int header = w1.b_2.q(parcel);
      switch (w1.b_2.i(header)) {
        case 1:
          code = w1.b_2.s(parcel, header);
          break;
        case 2:
          items = w1.b_2.g(parcel, header, l_2.CREATOR);
          break;
        default:
          w1.b_2.x(parcel, header);
      }
    }

    w1.b_2.h(parcel, metadata);

    return new ListParcel(code, items);
  }

  @Override
  public final ListParcel[] newArray(int size) {
    return new ListParcel[size];
  }
}
