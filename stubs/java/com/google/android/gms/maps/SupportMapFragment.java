/*
 * Stand-in for Google Play services' SupportMapFragment: the fragment that holds the map. Once
 * its view exists, its map side a.a hands the GoogleMap to each callback, on the main looper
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

    public final b_2 a = new b_2();

    public static final class b_2 {
        /** The map side, once the fragment's view exists. */
        public MapSide a;
        /** Callbacks waiting for the map side. */
        public final List<OnMapReadyCallback> e = new ArrayList<>();
    }

    public static final class MapSide {
        private final GoogleMap map = new GoogleMap();

        public void a(final OnMapReadyCallback callback) {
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
        a.a = new MapSide();
        for (OnMapReadyCallback callback : a.e) {
            a.a.a(callback);
        }
        a.e.clear();
        return new View(inflater.getContext());
    }
}
