/*
 * Holds map display settings (start position and zoom, cluster marker size and colors, geofence
 * stroke and fill, filter and message flags) and hands them out with fallbacks. Flag and number
 * getters store their default into the field on first call when it is null, so later reads and
 * parcelling see that default. Color getters instead parse the stored string on each call and
 * return a fixed color when parsing fails, leaving the field unchanged. The object travels between
 * Android components as a Parcel: writeToParcel writes it and the protected constructor, reached
 * through CREATOR, reads it back in one fixed field order.
 */
package com.zendavio.basebookingapp.configurations;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

public class MapConfiguration implements Serializable, Parcelable {

    /**
     * Fallbacks the three filter getters store into their fields when those are null.
     */
    public static final boolean CATEGORY_FILTER_ENABLED_DEFAULT = true;
    public static final boolean GENERAL_FILTER_ENABLED_DEFAULT = true;
    public static final boolean FUEL_LEVEL_FILTER_ENABLED_DEFAULT = true;

    /**
     * Fallback for getMessageOfTheDayEnabled; unlike the filter flags it is off.
     */
    public static final boolean MESSAGE_OF_THE_DAY_ENABLED_DEFAULT = false;

    /**
     * Zoom for the first camera position; getMapStartZoom substitutes 10 when unset.
     */
    private Integer mapStartZoom;

    /**
     * Read through getMapOffersInExtract, which falls back to 5 when unset.
     */
    private Integer mapOffersInExtract;

    // Latitude and longitude
    private ArrayList<Double> mapStartLatLngCenter;

    /**
     * List of LatLng points with no getter default, so callers receive it as stored, which may be
     * null.
     */
    private ArrayList<LatLng> mapStartViewPort;

    // Defines size of cluster marker for multiple offers
    private Integer clusterMarkerSize;

    /**
     * Whether the size is shown on cluster markers; treated as false when unset.
     */
    private Boolean clusterMarkerShowSize;

    // Stroke width for line defining the geofences
    private Integer geoFenceStrokeWidth;

    // True will enable marker cluster
    private Boolean paintClusterMarker;

    // Colors for marker cluster
    private String clusterMarkerFreeOuterColor;
    private String clusterMarkerFreeInnerColor;
    private String clusterMarkerFreeTextColor;
    /**
     * Each color stays a string until its getter parses it, so an invalid value is stored as is
     * and only replaced at read time: Free colors fall back to green, Question colors to yellow
     * and Reserved colors to gray.
     */
    private String clusterMarkerQuestionOuterColor;
    private String clusterMarkerQuestionInnerColor;
    private String clusterMarkerQuestionTextColor;
    private String clusterMarkerReservedOuterColor;
    private String clusterMarkerReservedInnerColor;
    private String clusterMarkerReservedTextColor;

    /**
     * Geofence colors fall back to blue fill and dark gray stroke when unparseable.
     */
    private String geoFenceFillColor;
    private String geoFenceStrokeColor;

    /**
     * Getters fill these from the public defaults above when null; all default to true except
     * messageOfTheDayEnabled.
     */
    private Boolean filterEnabled;
    private Boolean filterByFuelLevelEnabled;
    private Boolean filterByCategoriesEnabled;
    private Boolean messageOfTheDayEnabled;


    /**
     * Writes the default into the field on the first null read, so after this call the object
     * parcels false rather than null.
     */
    public Boolean getMessageOfTheDayEnabled() {
        if(messageOfTheDayEnabled == null) messageOfTheDayEnabled = MESSAGE_OF_THE_DAY_ENABLED_DEFAULT;
        return messageOfTheDayEnabled;
    }

    public Boolean getFilterEnabled() {
        if(filterEnabled == null) filterEnabled = GENERAL_FILTER_ENABLED_DEFAULT;
        return filterEnabled;
    }

    public Boolean getFilterByFuelLevelEnabled() {
        if(filterByFuelLevelEnabled == null) filterByFuelLevelEnabled = FUEL_LEVEL_FILTER_ENABLED_DEFAULT;
        return filterByFuelLevelEnabled;
    }

    public Boolean getFilterByCategoriesEnabled() {
        if(filterByCategoriesEnabled == null) filterByCategoriesEnabled = CATEGORY_FILTER_ENABLED_DEFAULT;
        return filterByCategoriesEnabled;
    }

    public Boolean getClusterMarkerShowSize() {
        if (clusterMarkerShowSize == null) {
            clusterMarkerShowSize = false;
        }
        return clusterMarkerShowSize;
    }

    public Integer getClusterMarkerSize() {
        if (clusterMarkerSize == null) {
            clusterMarkerSize = 50;
        }
        return clusterMarkerSize;
    }

    public Integer getGeoFenceStrokeWidth() {
        if (geoFenceStrokeWidth == null) {
            geoFenceStrokeWidth = 4;
        }
        return geoFenceStrokeWidth;
    }

    public Integer getMapOffersInExtract() {
        if (mapOffersInExtract == null) {
            mapOffersInExtract = 5;
        }
        return mapOffersInExtract;
    }

    /**
     * Takes latitude from index 0 and longitude from index 1. Any failure, such as a null list or
     * one with fewer than two entries, switches both values to 50.0 and 8.0. For [48.1] the second
     * get throws, so the result is (50.0, 8.0), not (48.1, 8.0). Entries past index 1 are ignored,
     * and unlike the other getters the field is never updated.
     */
    public LatLng getMapStartLatLngCenter() {
        Double latitude;
        Double longitude;
        try {
            latitude = mapStartLatLngCenter.get(0);
            longitude = mapStartLatLngCenter.get(1);
        } catch (Exception ex) {
            latitude = 50.0;
            longitude = 8.0;
        }
        return new LatLng(latitude, longitude);
    }

    /**
     * Returns the stored list itself with no fallback, so changes a caller makes to it alter this
     * configuration.
     */
    public ArrayList<LatLng> getMapStartViewPort() {
        return mapStartViewPort;
    }

    public Integer getMapStartZoom() {
        if (mapStartZoom == null) {
            mapStartZoom = 10;
        }
        return mapStartZoom;
    }

    /**
     * A null or unparseable string makes Color.parseColor throw. The exception is caught and
     * answered with the group color, and the same happens again on every later call.
     */
    public int getClusterMarkerFreeInnerColor() {
        try {
            return Color.parseColor(clusterMarkerFreeInnerColor);
        } catch (Exception ex) {
            return Color.GREEN;
        }
    }

    public int getClusterMarkerFreeOuterColor() {
        try {
            return Color.parseColor(clusterMarkerFreeOuterColor);
        } catch (Exception ex) {
            return Color.GREEN;
        }
    }

    public int getClusterMarkerFreeTextColor() {
        try {
            return Color.parseColor(clusterMarkerFreeTextColor);
        } catch (Exception ex) {
            return Color.GREEN;
        }
    }

    public int getClusterMarkerQuestionInnerColor() {
        try {
            return Color.parseColor(clusterMarkerQuestionInnerColor);
        } catch (Exception ex) {
            return Color.YELLOW;
        }
    }

    public int getClusterMarkerQuestionOuterColor() {
        try {
            return Color.parseColor(clusterMarkerQuestionOuterColor);
        } catch (Exception ex) {
            return Color.YELLOW;
        }
    }

    public int getClusterMarkerQuestionTextColor() {
        try {
            return Color.parseColor(clusterMarkerQuestionTextColor);
        } catch (Exception ex) {
            return Color.YELLOW;
        }
    }

    public int getClusterMarkerReservedInnerColor() {
        try {
            return Color.parseColor(clusterMarkerReservedInnerColor);
        } catch (Exception ex) {
            return Color.GRAY;
        }
    }

    public int getClusterMarkerReservedOuterColor() {
        try {
            return Color.parseColor(clusterMarkerReservedOuterColor);
        } catch (Exception ex) {
            return Color.GRAY;
        }
    }

    public int getClusterMarkerReservedTextColor() {
        try {
            return Color.parseColor(clusterMarkerReservedTextColor);
        } catch (Exception ex) {
            return Color.GRAY;
        }
    }

    /**
     * Defaults to false, so clustering stays off unless the configuration turns it on.
     */
    public Boolean getPaintClusterMarker() {
        if(paintClusterMarker == null) {
            paintClusterMarker = false;
        }
        return paintClusterMarker;
    }

    public int getGeoFenceFillColor() {
        try {
            return Color.parseColor(geoFenceFillColor);
        } catch (Exception ex) {
            return Color.BLUE;
        }
    }

    public int getGeoFenceStrokeColor() {
        try {
            return Color.parseColor(geoFenceStrokeColor);
        } catch (Exception ex) {
            return Color.DKGRAY;
        }
    }

    /**
     * Leaves every field null, so each getter's fallback applies until values are set.
     */
    public MapConfiguration() {
    }

    /**
     * Writes fields in exactly the order the Parcel constructor reads them. Adding, removing or
     * reordering a field here needs the same change there, or later values land in the wrong
     * fields. Boxed numbers and flags go through writeValue so that null survives the round trip
     * and the getters still apply their defaults.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.mapStartZoom);
        dest.writeValue(this.mapOffersInExtract);
        dest.writeList(this.mapStartLatLngCenter);
        dest.writeTypedList(this.mapStartViewPort);
        dest.writeValue(this.clusterMarkerSize);
        dest.writeValue(this.clusterMarkerShowSize);
        dest.writeValue(this.geoFenceStrokeWidth);
        dest.writeValue(this.paintClusterMarker);
        dest.writeString(this.clusterMarkerFreeOuterColor);
        dest.writeString(this.clusterMarkerFreeInnerColor);
        dest.writeString(this.clusterMarkerFreeTextColor);
        dest.writeString(this.clusterMarkerQuestionOuterColor);
        dest.writeString(this.clusterMarkerQuestionInnerColor);
        dest.writeString(this.clusterMarkerQuestionTextColor);
        dest.writeString(this.clusterMarkerReservedOuterColor);
        dest.writeString(this.clusterMarkerReservedInnerColor);
        dest.writeString(this.clusterMarkerReservedTextColor);
        dest.writeString(this.geoFenceFillColor);
        dest.writeString(this.geoFenceStrokeColor);
        dest.writeValue(this.filterEnabled);
        dest.writeValue(this.filterByFuelLevelEnabled);
        dest.writeValue(this.filterByCategoriesEnabled);
        dest.writeValue(this.messageOfTheDayEnabled);
    }

    /**
     * Reads fields in writeToParcel's order. The center list is allocated before readList fills
     * it, so after unparcelling that field is never null. It may still hold fewer than two
     * entries, which getMapStartLatLngCenter handles.
     */
    protected MapConfiguration(Parcel in) {
        this.mapStartZoom = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mapOffersInExtract = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mapStartLatLngCenter = new ArrayList<Double>();
        in.readList(this.mapStartLatLngCenter, Double.class.getClassLoader());
        this.mapStartViewPort = in.createTypedArrayList(LatLng.CREATOR);
        this.clusterMarkerSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.clusterMarkerShowSize = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.geoFenceStrokeWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.paintClusterMarker = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.clusterMarkerFreeOuterColor = in.readString();
        this.clusterMarkerFreeInnerColor = in.readString();
        this.clusterMarkerFreeTextColor = in.readString();
        this.clusterMarkerQuestionOuterColor = in.readString();
        this.clusterMarkerQuestionInnerColor = in.readString();
        this.clusterMarkerQuestionTextColor = in.readString();
        this.clusterMarkerReservedOuterColor = in.readString();
        this.clusterMarkerReservedInnerColor = in.readString();
        this.clusterMarkerReservedTextColor = in.readString();
        this.geoFenceFillColor = in.readString();
        this.geoFenceStrokeColor = in.readString();
        this.filterEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.filterByFuelLevelEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.filterByCategoriesEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.messageOfTheDayEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Returns 0, as no file descriptors are written into the Parcel.
     */
    @Override public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to create typed arrays of them.
     */
    public static final Creator<MapConfiguration> CREATOR = new Creator<MapConfiguration>() {
        public MapConfiguration createFromParcel(Parcel source) {
            return new MapConfiguration(source);
        }

        public MapConfiguration[] newArray(int size) {
            return new MapConfiguration[size];
        }
    };
}
