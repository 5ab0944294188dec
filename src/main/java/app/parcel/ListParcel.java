package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import app.parcel.l_2;

public class ListParcel extends w1.a_2 {
  private final int code;
  private List<l_2> items;

  /**
   * items may be null, which ListParcelCreator passes when field 2 is absent. getItems then
   * returns null until addItem runs.
   */
  public ListParcel(int statusCode, List<l_2> items) {
    this.code = statusCode;
    this.items = items;
  }

  public final int getCode() {
    return code;
  }

  /**
   * Returns a list of all the items work with.
   *
   * @return list with data models loaded.
   */
  public final List<l_2> getItems() {
    return items;
  }

  /**
   * Adds data model to the list of items work with
   */
  public final void addItem(l_2 item) {
    if (items == null) {
      items = new ArrayList<>();
    }

    items.add(item);
  }

  // Export variables to a Parcel
  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int variantBits = w1.c_2.a(dest);
    // Ids 1 and 2 must match the cases read in ListParcelCreator.
    w1.c_2.l(dest, 1, getCode());
    w1.c_2.u(dest, 2, getItems(), false);
    w1.c_2.b(dest, variantBits);
  }

  public static final Parcelable.Creator<ListParcel> CREATOR = new ListParcelCreator();
}
