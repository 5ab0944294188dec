/*
 * An empty final class that declares no fields, methods or constructors.
 */
package com.google.android.gms.internal.play_billing;

public final class e1_2 {
}
