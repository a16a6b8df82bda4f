/*
 * Stand-in for Google Play services' BitmapDescriptorFactory (see GoogleMap).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Wraps each argument directly in a BitmapDescriptor, unlike the Maps SDK, which throws if used
 * before the maps library is initialized.
 */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
