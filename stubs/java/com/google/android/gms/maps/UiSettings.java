/*
 * Stand-in for Google Play services' UiSettings (see GoogleMap): the map's UI flags, as its
 * delegate a holds them; the app turns two of them off through j and g.
 */
package com.google.android.gms.maps;

import android.os.RemoteException;

public final class UiSettings {
    public final Delegate a = new Delegate();

    public static final class Delegate {
        public boolean jEnabled = true;
        public boolean gEnabled = true;

        public void j(boolean enabled) throws RemoteException {
            jEnabled = enabled;
        }

        public void g(boolean enabled) throws RemoteException {
            gEnabled = enabled;
        }
    }
}
