/*
 * Set view that pairs a v2_2 map with an s2_2 list. contains asks whether the map holds a non-null
 * value for the object, and size is the map's size, while iteration, h() and array copying all use
 * the list.
 */
package com.google.android.gms.internal.play_billing;

import java.util.Iterator;

final class e_2 extends w2_2 {
    private final transient v2_2 l;
    private final transient s2_2 m;

    @Override
    final int b(Object[] objArr, int i) {
        return this.m.b(objArr, 0);
    }

    @Override
    public final s2_2 h() {
        return this.m;
    }

    @Override
    public final i_2 j_4() {
        return this.m.listIterator(0);
    }

    e_2(v2_2 map, s2_2 list) {
        this.l = map;
        this.m = list;
    }

    @Override
    public final boolean contains(Object obj) {
        return this.l.get(obj) != null;
    }

    @Override
    public final Iterator iterator() {
        return this.m.listIterator(0);
    }

    @Override
    public final int size() {
        return this.l.size();
    }

    protected boolean l() {
        throw new AbstractMethodError();
    }
}
