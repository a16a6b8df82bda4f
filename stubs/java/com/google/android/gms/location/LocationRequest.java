/*
 * Stand-in for Google Play services' LocationRequest (see LocationServices): b priority,
 * c interval, d fastest interval and e whether d was set explicitly, all in milliseconds.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public int b = 102;
    public long c = 3600000L;
    public long d = 600000L;
    public boolean e;

    /** The interval's argument check; its argument was folded away, so nothing is left to check. */
    public static void a() {
    }

    /** The priority's argument check, likewise folded away. */
    public static void b() {
    }
}
