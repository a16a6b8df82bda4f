/*
 * Stand-in for Google Play services' Api (see GoogleApiClient): an API a client connects to.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
