package com.zendavio.basebookingapp.tools;

import com.google.android.gms.maps.model.LatLng;

/**
 * The last camera position of the map (centre and zoom), kept in Paper between sessions.
 */
public class LatLngZoom {

    private double latitude;
    private double longitude;
    private float zoom;

    public LatLngZoom(double latitude, double longitude, float zoom) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public float getZoom() {
        return zoom;
    }
}
