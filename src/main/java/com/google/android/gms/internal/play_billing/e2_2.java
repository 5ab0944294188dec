/*
 * Class with one shared default instance zzb, which is registered with e0_2 when the class loads.
 * t answers requests selected by its int argument.
 */
package com.google.android.gms.internal.play_billing;

public final class e2_2 extends e0_2 implements I0_2 {
    static final e2_2 zzb = new e2_2();
    private int zzd;
    private int zze;

    public static e2_2 x() {
        return zzb;
    }

    @Override
    protected final Object t(int i, Object obj, Object obj2) {
        // The selector is shifted down by one: 0 gives the byte 1, 2 builds info from zzb and
        // d2_2.a, 3 a new instance, 4 a c2_2, 5 zzb, and anything else null.
        int i2 = i - 1;
        if (i2 == 0) {
            return Byte.valueOf((byte) 1);
        }
        if (i2 == 2) {
            Object[] objArr = new Object[]{"", "", d2_2.a};
            return e0_2.m(zzb, "", objArr);
        } else if (i2 == 3) {
            return new e2_2();
        } else {
            if (i2 == 4) {
                return new c2_2(null);
            }
            if (i2 != 5) {
                return null;
            }
            return zzb;
        }
    }

    static {
        e0_2.p(e2_2.class, zzb);
    }

    private e2_2() {
    }
}
