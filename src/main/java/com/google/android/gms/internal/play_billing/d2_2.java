/*
 * Shared singleton predicate that accepts only the values 0 and 1.
 */
package com.google.android.gms.internal.play_billing;

final class d2_2 implements g0_2 {
    static final g0_2 a = new d2_2();

    @Override
    public final boolean c(int i) {
        return i == 0 || i == 1;
    }

    private d2_2() {
    }
}
