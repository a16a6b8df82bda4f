/*
 * Stand-in for Google Play services' SupportMapFragment: the fragment that holds the map. Once
 * its view exists, its map delegate hands the GoogleMap to each callback, on the main looper
 * after the current work (the activity's onCreate) returns.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    public final FragmentDelegate delegate = new FragmentDelegate();

    public static final class FragmentDelegate {
        /** The map delegate, once the fragment's view exists. */
        public MapDelegate mapDelegate;
        /** Callbacks waiting for the map delegate. */
        public final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    }

    public static final class MapDelegate {
        private final GoogleMap map = new GoogleMap();

        public void getMapAsync(final OnMapReadyCallback callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        delegate.mapDelegate = new MapDelegate();
        for (OnMapReadyCallback callback : delegate.pendingCallbacks) {
            delegate.mapDelegate.getMapAsync(callback);
        }
        delegate.pendingCallbacks.clear();
        // A blank view; the library's fragment returns a view that draws the map.
        return new View(inflater.getContext());
    }
}
