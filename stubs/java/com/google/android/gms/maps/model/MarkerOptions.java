/*
 * Stand-in for Google Play services' MarkerOptions (see GoogleMap): a marker's position, title,
 * snippet and icon, before it is added.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }

    public MarkerOptions snippet(String text) {
        snippet = text;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor image) {
        icon = image;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
