// Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps SDK (play-services-maps), which is not on the class path.
package com.google.android.gms.maps;

/**
 * Takes the map's UI switches. The stand-in map has no toolbar, buttons or gestures besides taps,
 * so they change nothing on screen.
 */
public final class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
