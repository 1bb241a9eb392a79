package com.zendavio.cocosoftrestapi.geojson;

/**
 * A GeoJSON feature: a geometry with its properties.
 */
public class Feature {

    private Geometry geometry;
    private Properties properties;

    public Geometry getGeometry() {
        return geometry;
    }

    public Properties getProperties() {
        return properties;
    }
}
