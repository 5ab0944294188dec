/*
 * Presents the interleaved key/value array of a d_2 as a read-only list of immutable map entries,
 * one per pair, with size and index bounds taken from d_2's pair count.
 */
package com.google.android.gms.internal.play_billing;

import java.util.AbstractMap;

final class c_2 extends s2_2 {
    final d_2 m;

    @Override
    public final boolean l() {
        return true;
    }

    c_2(d_2 entrySet) {
        this.m = entrySet;
    }

    @Override
    public final Object get(int i) {
        k2_2.a(i, d_2.p(this.m), "index");
        d_2 entrySet = this.m;
        // Keys and values are stored interleaved: key at 2*i, value at 2*i + 1.
        Object obj = d_2.r(entrySet)[i + i];
        // Calling getClass() on the key and on the value throws NullPointerException if either
        // slot is null.
        obj.getClass();
        Object obj2 = d_2.r(entrySet)[(i + i) + 1];
        obj2.getClass();
        return new AbstractMap.SimpleImmutableEntry(obj, obj2);
    }

    @Override
    public final int size() {
        return d_2.p(this.m);
    }
}
