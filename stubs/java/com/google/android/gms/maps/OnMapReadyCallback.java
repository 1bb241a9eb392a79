// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps SDK (play-services-maps), which is not on the class path.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
