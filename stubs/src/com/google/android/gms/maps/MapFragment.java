/*
 * Stand-in for Google Maps' map fragment: a platform fragment with no view that hands its
 * GoogleMap to the callback.
 */
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
