/*
 * Parcelable saved state that keeps a map from string keys to bundles next to the superclass
 * state. Writing stores the count, then all keys, then all bundles; the private constructor reads
 * them back in that order and pairs them by index. CREATOR supports creation both with and without
 * a class loader.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import l.g_2;

/**
 * Saved state holding a map of named bundles; keys and bundles are
 * written to the parcel as two separate arrays.
 */
public class ExtendableSavedState extends y.a_2 {
    public final g_2<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new g_2<>();
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // The write order (superclass state, count, keys array, bundles array) must match the
        // reads in the parcel constructor, or the fields are read at the wrong offsets.
        int n = states.size();
        out.writeInt(n);
        String[] keys = new String[n];
        Bundle[] values = new Bundle[n];
        for (int i = 0; i < n; i++) {
            keys[i] = states.i(i);
            values[i] = states.m(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(values, 0);
    }

    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        int n = in.readInt();
        String[] keys = new String[n];
        in.readStringArray(keys);
        Bundle[] states = new Bundle[n];
        in.readTypedArray(states, Bundle.CREATOR);
        this.states = new g_2<>(n);
        for (int i = 0; i < n ; ++i) {
            // keys[i] pairs with states[i] because both arrays were filled from the same map index
            // when written.
            this.states.put(keys[i], states[i]);
        }
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR
            = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new ExtendableSavedState(in, loader);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel in) {
            // Without a loader, null is passed on to the superclass constructor.
            return new ExtendableSavedState(in, null);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

}
