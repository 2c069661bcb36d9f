// Stand-in for Google's Maps SDK (its map needs Google Play services, which no machine here has):
// the call that hands over the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
