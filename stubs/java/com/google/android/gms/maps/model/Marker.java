/*
 * Stand-in for Google Play services' Marker (see GoogleMap): a marker on the map, with its
 * delegate for the icon, the snippet and the info window.
 */
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import java.util.List;

public final class Marker {
    public final Delegate delegate = new Delegate();
    private final List<Marker> map;
    private final LatLng position;
    public String title;
    public String snippet;
    public Object icon;
    public boolean visible = true;
    public boolean infoWindowShown;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon == null ? null : options.icon.image;
    }

    public final class Delegate {
        public void setIcon(Object image) throws RemoteException {
            icon = image;
        }

        public void setSnippet(String text) throws RemoteException {
            snippet = text;
        }

        public void showInfoWindow() throws RemoteException {
            // Sets a flag even when hidden, leaving other markers' set; the library shows one info
            // window at a time, on visible markers only.
            infoWindowShown = true;
        }
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String text) {
        title = text;
    }

    public void setVisible(boolean show) {
        visible = show;
    }
}
