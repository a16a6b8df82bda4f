/*
 * Stand-in for Google Play services' UiSettings (see GoogleMap): the map's UI flags, as its
 * delegate holds them; the app turns off the map toolbar and rotate gestures.
 */
package com.google.android.gms.maps;

import android.os.RemoteException;

public final class UiSettings {
    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        public boolean mapToolbarEnabled = true;
        public boolean rotateGesturesEnabled = true;

        public void setMapToolbarEnabled(boolean enabled) throws RemoteException {
            mapToolbarEnabled = enabled;
        }

        public void setRotateGesturesEnabled(boolean enabled) throws RemoteException {
            rotateGesturesEnabled = enabled;
        }
    }
}
