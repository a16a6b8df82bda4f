/*
 * Stand-in for Google Play services' LocationServices, whose fused location provider lives in
 * the Google Play services app that this host lacks. Its FusedLocationApi hands on to the
 * device's android.location.LocationManager, at the request's interval.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api<Object> API = new Api<>();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            updates.put(listener, forward);
            // Always the GPS provider at the request's interval, whatever its priority or fastest
            // interval, and always on the main looper; the fused provider blends sources and
            // delivers on the calling thread's looper.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, forward,
                    Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = updates.remove(listener);
            if (forward != null) {
                manager(client).removeUpdates(forward);
            }
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
