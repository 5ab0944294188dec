/*
 * Mutable entry-set view of an f1_2 map. add and remove first test contains, so each returns
 * whether the map actually changed. contains compares the map's value for the entry's key with the
 * entry's value, treating two nulls as equal, and iteration walks the same map through an a1_2.
 */
package com.google.android.gms.internal.play_billing;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

final class d1_2 extends AbstractSet {
    final f1_2 j;

    @Override
    public final boolean add(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        if (contains(entry)) {
            return false;
        }
        // The key is cast to Comparable, so adding an entry whose key is not Comparable throws
        // ClassCastException.
        this.j.e((Comparable) entry.getKey(), entry.getValue());
        return true;
    }

    @Override
    public final void clear() {
        this.j.clear();
    }

    @Override
    public final boolean contains(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        Object obj2 = this.j.get(entry.getKey());
        Object value = entry.getValue();
        return obj2 == value || (obj2 != null && obj2.equals(value));
    }

    @Override
    public final Iterator iterator() {
        return new a1_2(this.j, null);
    }

    @Override
    public final boolean remove(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        if (!contains(entry)) {
            return false;
        }
        this.j.remove(entry.getKey());
        return true;
    }

    @Override
    public final int size() {
        return this.j.size();
    }

    d1_2(f1_2 map, b1_2 tag) {
        this.j = map;
    }
}
