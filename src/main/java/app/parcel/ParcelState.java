/*
 * Carries a code, two flags and two counts as an immutable value and writes them as numbered
 * fields 1 to 5, with a V_2 instance as its CREATOR.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.V_2;

public class ParcelState extends w1.a_2 {
    private final int code;
    private final boolean enabled;
    private final boolean visible;
    private final int count;
    private final int limit;

    public static final Parcelable.Creator<ParcelState> CREATOR = new V_2();

    public ParcelState(int code, boolean enabled, boolean visible, int count, int limit) {
        this.code = code;
        this.enabled = enabled;
        this.visible = visible;
        this.count = count;
        this.limit = limit;
    }

    public int getCount() {
        return count;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getCode() {
        return code;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The value from the opening call must be handed to the closing call after every field is
        // written.
        int variantBits = w1.c_2.a(dest);
        // Keep these field numbers stable, since readers match fields by number, as
        // ListParcelCreator does.
        w1.c_2.l(dest, 1, getCode());
        w1.c_2.c(dest, 2, isEnabled());
        w1.c_2.c(dest, 3, isVisible());
        w1.c_2.l(dest, 4, getCount());
        w1.c_2.l(dest, 5, getLimit());
        w1.c_2.b(dest, variantBits);
    }
}
