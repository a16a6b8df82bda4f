/*
 * Stand-in for Google Play services' MarkerOptions (see GoogleMap): b position, c_3 title,
 * d snippet, e icon.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public LatLng b;
    public String c_3;
    public String d;
    public BitmapDescriptor e;

    /** position */
    public MarkerOptions a(LatLng position) {
        b = position;
        return this;
    }
}
