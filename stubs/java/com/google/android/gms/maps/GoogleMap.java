/*
 * Stand-in for Google Play services' GoogleMap. The real map is drawn by the Google Play services
 * app, which this host lacks; this one keeps what the app puts on the map (markers, camera,
 * camera bounds, minimum zoom, UI flags, the info-window click listener) and draws nothing.
 */
package com.google.android.gms.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    /** Told when a marker's info window is tapped. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** The map's delegate: camera bounds and minimum zoom. */
    public final Delegate delegate = new Delegate();
    public final List<Marker> markers = new ArrayList<>();
    public LatLng cameraTarget = new LatLng(0, 0);
    public float cameraZoom = 2;
    public OnInfoWindowClickListener infoWindowClickListener;
    private final UiSettings uiSettings = new UiSettings();

    public final class Delegate {
        LatLngBounds bounds;
        float minZoom = 2;

        public void setLatLngBoundsForCameraTarget(LatLngBounds cameraBounds) throws RemoteException {
            bounds = cameraBounds;
            moveCamera(new CameraUpdate(cameraTarget, cameraZoom));
        }

        public void setMinZoomPreference(float minimumZoom) throws RemoteException {
            minZoom = minimumZoom;
            moveCamera(new CameraUpdate(cameraTarget, cameraZoom));
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Moves the camera, held within the bounds and above the minimum zoom. */
    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target;
        if (delegate.bounds != null) {
            // Clamps each coordinate on its own, so bounds that cross the 180th meridian
            // (southwest longitude above northeast) pin every longitude to northeast's; the
            // library's bounds allow that crossing.
            target = new LatLng(
                    Math.min(Math.max(target.latitude, delegate.bounds.southwest.latitude), delegate.bounds.northeast.latitude),
                    Math.min(Math.max(target.longitude, delegate.bounds.southwest.longitude), delegate.bounds.northeast.longitude));
        }
        cameraTarget = target;
        // No upper limit here; the library also caps zoom at the map's maximum.
        cameraZoom = Math.max(update.zoom, delegate.minZoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }
}
