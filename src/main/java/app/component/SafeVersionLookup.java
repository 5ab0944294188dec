/*
 * Returns b_2.o as a string, or null when loading it fails with NoClassDefFoundError.
 */
package app.component;

import o4.b_2;

public final class SafeVersionLookup {
    public static String lookupVersion() {
        try {
            return b_2.o.toString();
        } catch (NoClassDefFoundError unused) {
            return null;
        }
    }
}
