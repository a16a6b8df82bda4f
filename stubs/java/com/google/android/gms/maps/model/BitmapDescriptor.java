/*
 * Stand-in for Google Play services' BitmapDescriptor (see GoogleMap): a marker's icon; image is
 * what it wraps, a drawable's resource id or a Bitmap.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final Object image;

    BitmapDescriptor(Object image) {
        this.image = image;
    }
}
