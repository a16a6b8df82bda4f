/*
 * Stand-in for Google Play services' argument checks (Preconditions); a is checkNotNull.
 */
package com.google.android.gms.common.internal;

public final class c {

    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
