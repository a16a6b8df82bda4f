/*
 * Stand-in for Google Play services' OnMapReadyCallback (see GoogleMap): told when the map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
