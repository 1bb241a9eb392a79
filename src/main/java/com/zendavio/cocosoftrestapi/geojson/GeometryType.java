package com.zendavio.cocosoftrestapi.geojson;

/**
 * GeoJSON geometry types the app draws.
 */
public enum GeometryType {
    Point,
    Polygon,
    MultiPolygon
}
