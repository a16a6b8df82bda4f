/*
 * Stand-in for Google Play services' Marker (see GoogleMap): a marker on the map, with its
 * delegate a for the icon, the snippet and the info window.
 */
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import java.util.List;

public final class Marker {
    public final Delegate a = new Delegate();
    private final List<Marker> map;
    private final LatLng position;
    public String title;
    public String snippet;
    public Object icon;
    public boolean visible = true;
    public boolean infoWindowShown;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.b;
        title = options.c_3;
        snippet = options.d;
        icon = options.e == null ? null : options.e.a;
    }

    public final class Delegate {
        /** setIcon */
        public void a(Object image) throws RemoteException {
            icon = image;
        }

        /** setSnippet */
        public void b(String text) throws RemoteException {
            snippet = text;
        }

        /** showInfoWindow */
        public void g() throws RemoteException {
            infoWindowShown = true;
        }
    }

    /** remove */
    public void a() {
        map.remove(this);
    }

    /** getPosition */
    public LatLng b() {
        return position;
    }

    /** getTitle */
    public String c() {
        return title;
    }

    /** setTitle */
    public void a(String text) {
        title = text;
    }

    /** setVisible */
    public void a(boolean show) {
        visible = show;
    }
}
