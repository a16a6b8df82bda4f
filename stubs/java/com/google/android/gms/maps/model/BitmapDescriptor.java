/*
 * Stand-in for Google Play services' BitmapDescriptor (see GoogleMap): a marker's icon; a is what
 * it wraps, a drawable's resource id or a Bitmap.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final Object a;

    BitmapDescriptor(Object a) {
        this.a = a;
    }
}
