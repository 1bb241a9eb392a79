/*
 * Holds the data for one map view: booking data, map elements, geofence feature collections and an
 * estimate summary, exposed only through getters. No code here assigns the fields, so they stay
 * null until set from outside, and toString prints each on its own line.
 */
package com.zendavio.cocosoftrestapi.entities.c2_28;

import com.zendavio.cocosoftrestapi.entities.BookingData;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;

import java.util.ArrayList;

public class MapViewModel {

    private BookingData bookingData;
    private ArrayList<MapElement> mapElements;
    private ArrayList<FeatureCollection> geoFences;
    private EstimateResult estimateSummary;


    public BookingData getBookingData() {
        return bookingData;
    }

    /**
     * Returns the estimateSummary field; toString labels the same value estimateResult.
     */
    public EstimateResult getEstimateResult() {
        return estimateSummary;
    }

    public ArrayList<FeatureCollection> getGeoFences() {
        return geoFences;
    }

    public ArrayList<MapElement> getMapElements() {
        return mapElements;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("").append("bookingData=").append(bookingData).append("\nmapElements=")
                .append(mapElements).append("\ngeoFences=").append(geoFences).append("\nestimateResult=").append(estimateSummary);

        return result.toString();
    }
}
