// Stand-in for Google Maps' OnMapReadyCallback (the map renderer needs Google Play services,
// which no machine here has).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
