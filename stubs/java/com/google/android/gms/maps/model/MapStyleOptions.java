// Stand-in for com.google.android.gms.maps.model.MapStyleOptions of the Google Maps SDK (play-services-maps), which is not on the class path.
package com.google.android.gms.maps.model;

/**
 * A map style given as a JSON string.
 */
public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
