// Stand-in for com.google.android.gms.maps.model.CameraPosition of the Google Maps SDK (play-services-maps), which is not on the class path.
package com.google.android.gms.maps.model;

/**
 * Where the map camera looks: the target at the centre of the (padded) map and the zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
