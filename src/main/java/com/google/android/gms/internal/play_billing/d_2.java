/*
 * Immutable entry set of a v2_2 map, backed by a flat array that holds keys and values in
 * alternating slots, plus a pair count. The c_2 list reads that array and count through the static
 * accessors p and r. Iteration and array copying go through that list via h(), while contains
 * checks membership against the map itself.
 */
package com.google.android.gms.internal.play_billing;

import java.util.Iterator;
import java.util.Map;

final class d_2 extends w2_2 {
    private final transient Object[] m;
    private final transient v2_2 l;
    private final transient int n;

    static int p(d_2 entrySet) {
        return entrySet.n;
    }

    static Object[] r(d_2 entrySet) {
        return entrySet.m;
    }

    @Override
    final int b(Object[] objArr, int i) {
        return h().b(objArr, i);
    }

    @Override
    public final i_2 j_4() {
        return h().listIterator(0);
    }

    @Override
    final s2_2 o() {
        return new c_2(this);
    }

    d_2(v2_2 map, Object[] objArr, int i, int i2) {
        this.l = map;
        this.m = objArr;
        this.n = i2;
    }

    @Override
    public final boolean contains(Object obj) {
        if (obj instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) obj;
            Object key = entry.getKey();
            Object value = entry.getValue();
            // An entry with a null value never matches; otherwise it matches only when the map's
            // value for its key equals the entry's value.
            if (value != null && value.equals(this.l.get(key))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Iterator iterator() {
        return h().listIterator(0);
    }

    @Override
    public final int size() {
        return this.n;
    }

    protected boolean l() {
        throw new AbstractMethodError();
    }
}
