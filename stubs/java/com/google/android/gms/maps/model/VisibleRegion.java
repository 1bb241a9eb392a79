// Stand-in for com.google.android.gms.maps.model.VisibleRegion of the Google Maps SDK (play-services-maps), which is not on the class path.
package com.google.android.gms.maps.model;

/**
 * The part of the world the map view shows.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
