package com.zendavio.cocosoftrestapi.geojson;

import java.util.ArrayList;

/**
 * A GeoJSON feature collection, e.g. the geofence of a location or the points of a map layer.
 */
public class FeatureCollection {

    private ArrayList<Feature> features;

    public ArrayList<Feature> getFeatures() {
        return features;
    }
}
