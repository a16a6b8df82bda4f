/*
 * Stand-in for Google Play services' BitmapDescriptorFactory (see GoogleMap).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    /** fromResource */
    public static BitmapDescriptor a(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }

    /** fromBitmap */
    public static BitmapDescriptor a(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
