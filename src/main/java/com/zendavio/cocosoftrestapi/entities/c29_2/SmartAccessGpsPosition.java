/*
 * Holds one GPS fix (time, coordinates, fix quality, satellites in use, distance since the
 * previous fix and HDOP) as a mutable value that can move between Android components through a
 * Parcel or through Java serialization. The public constructor and the setters fill the fields,
 * writeToParcel flattens them, and the Parcel constructor, reached through CREATOR, rebuilds them
 * in the same order. No path checks ranges, so any int or float is stored as given.
 */
package com.zendavio.cocosoftrestapi.entities.c29_2;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SmartAccessGpsPosition implements Serializable, Parcelable {

    private int timestamp;
    private float lon;
    private float lat;
    private int quality;
    private int satellitesInUse;
    private int metersDrivenSinceLastFix;
    private float hdop;

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getSatellitesInUse() {
        return satellitesInUse;
    }

    public void setSatellitesInUse(int satellitesInUse) {
        this.satellitesInUse = satellitesInUse;
    }

    public int getMetersDrivenSinceLastFix() {
        return metersDrivenSinceLastFix;
    }

    public void setMetersDrivenSinceLastFix(int metersDrivenSinceLastFix) {
        this.metersDrivenSinceLastFix = metersDrivenSinceLastFix;
    }

    public float getHdop() {
        return hdop;
    }

    public void setHdop(float hdop) {
        this.hdop = hdop;
    }

    public SmartAccessGpsPosition(int timestamp, float lon, float lat, int quality, int satellitesInUse, int metersDrivenSinceLastFix, float hdop) {
        this.timestamp = timestamp;
        this.lon = lon;
        this.lat = lat;
        this.quality = quality;
        this.satellitesInUse = satellitesInUse;
        this.metersDrivenSinceLastFix = metersDrivenSinceLastFix;
        this.hdop = hdop;
    }

    /**
     * Reads the seven fields in exactly the order writeToParcel writes them: int, float, float,
     * int, int, int, float. A Parcel carries no field names, so adding, removing or reordering a
     * field here without doing the same there shifts every later value.
     */
    protected SmartAccessGpsPosition(Parcel in) {
        timestamp = in.readInt();
        lon = in.readFloat();
        lat = in.readFloat();
        quality = in.readInt();
        satellitesInUse = in.readInt();
        metersDrivenSinceLastFix = in.readInt();
        hdop = in.readFloat();
    }

    /**
     * Android finds this field by name when it unparcels the class, so it must stay public,
     * static, final and named CREATOR.
     */
    public static final Creator<SmartAccessGpsPosition> CREATOR = new Creator<SmartAccessGpsPosition>() {
        @Override
        public SmartAccessGpsPosition createFromParcel(Parcel in) {
            return new SmartAccessGpsPosition(in);
        }

        @Override
        public SmartAccessGpsPosition[] newArray(int size) {
            return new SmartAccessGpsPosition[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(timestamp);
        dest.writeFloat(lon);
        dest.writeFloat(lat);
        dest.writeInt(quality);
        dest.writeInt(satellitesInUse);
        dest.writeInt(metersDrivenSinceLastFix);
        dest.writeFloat(hdop);
    }
}
