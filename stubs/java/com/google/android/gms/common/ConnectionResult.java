/*
 * Stand-in for Google Play services' ConnectionResult (see GoogleApiClient): why a connection failed.
 */
package com.google.android.gms.common;

/**
 * This class is empty, unlike Play services' ConnectionResult, which carries an error code and a
 * resolution.
 */
public final class ConnectionResult {
}
