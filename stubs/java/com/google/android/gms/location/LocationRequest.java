/*
 * Stand-in for Google Play services' LocationRequest (see LocationServices): the priority, and
 * the interval and fastest interval in milliseconds, with whether the latter was set explicitly.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * There are no setters here; Play services' LocationRequest sets these through setters that
     * check their arguments.
     */
    public int priority = 102;
    public long interval = 3600000L;
    public long fastestInterval = 600000L;
    public boolean explicitFastestInterval;

    /** The interval's argument check; its argument was folded away, so nothing is left to check. */
    public static void checkInterval() {
    }

    /** The priority's argument check, likewise folded away. */
    public static void checkPriority() {
    }
}
