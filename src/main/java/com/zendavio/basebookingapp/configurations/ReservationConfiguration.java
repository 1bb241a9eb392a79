/*
 * Holds booking settings and supplies defaults for unset values: extension choices, default
 * booking length, which reservation details to show, smart access flags, usage state visibility
 * and per-device-type distance checks. Boolean, number and enum getters store their default into a
 * null field on first read. The extension getters instead derive values from a comma-separated
 * string on each call: getExtensionValues feeds getExtensionValuesAsList, which feeds
 * getPossibleExtensionValuesAsList. writeToParcel writes the object and the protected constructor,
 * via CREATOR, reads it back in one matching field order.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendavio.cocosoftrestapi.enums.DeviceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ReservationConfiguration implements Serializable, Parcelable {
    
    /**
     * Fallback for getShowPlannedDistance. It is static and not final, so assigning it changes the
     * default for every instance whose field is still null.
     */
    static boolean DEFAULT_SHOW_PLANNED_DISTANCE = true;

    /**
     * Comma-separated minute values such as "30,60,120"; parsed on each call and never rewritten
     * by the getters.
     */
    private String extensionValues;
    private Integer defaultStandardBookingLengthMinutes;
    private Boolean reservationShowDriver;
    private Boolean reservationShowRemark;
    private Boolean showCategory;
    private Boolean showCustomFields;
    private Boolean showTAN;
    private Boolean showReservationId;
    private Boolean showPlannedDistance;

    private Boolean useSmartAccessGSM;
    private Boolean useSmartAccessBLE;

    private ReservationUsageStateVisibility reservationUsageStateVisibility;

    public ReservationConfiguration() {
    }

    /**
     * Keyed by device type with no default, so it stays null unless set, a case
     * getDistanceCheckConfigForDeviceType allows for.
     */
    private HashMap<DeviceType, DistanceCheckConfig> distanceChecks;

    /**
     * True when either GSM or BLE access is on, and both default to false. The || short-circuits,
     * so when GSM is true the BLE getter is not called and its field stays null.
     */
    public Boolean shouldUseSmartAccess() {
        return getUseSmartAccessGSM() || getUseSmartAccessBLE();
    }

    public Integer getDefaultStandardBookingLengthMinutes() {
        if (defaultStandardBookingLengthMinutes == null) {
            defaultStandardBookingLengthMinutes = 60;
        }
        return defaultStandardBookingLengthMinutes;
    }

    /**
     * A null string makes split throw, and the catch turns that into the fallback 30, 60 and 120.
     * Entries are not trimmed: "15, 30" yields "15" and " 30".
     */
    public String[] getExtensionValues() {
        String[] result;
        try{
            result = extensionValues.split(",");
        } catch (Exception ex) {
            result = "30,60,120".split(",");
        }
        return result;
    }

    public Boolean getShowPlannedDistance() {
        if (showPlannedDistance == null) {
            showPlannedDistance = DEFAULT_SHOW_PLANNED_DISTANCE;
        }
        return showPlannedDistance;
    }

    /**
     * Integer.parseInt rejects some entries, and these are dropped silently. With "15, 30" the "
     * 30" fails because of its space, leaving [15], and an empty string leaves an empty list.
     */
    public ArrayList<Integer> getExtensionValuesAsList() {
        ArrayList<Integer> result = new ArrayList<>();
        for(String ext : getExtensionValues()) {
            try {
                result.add(Integer.parseInt(ext));
            } catch(Exception ex) {
                // do nothing
            }
        }
        return result;
    }

    /**
     * -1 returns every value; otherwise only multiples of minutesToAdd remain. With [30, 60, 120]
     * and 60 the result is [60, 120], and with 45 it is empty. Zero makes the % throw
     * ArithmeticException, which is not caught here.
     */
    public ArrayList<Integer> getPossibleExtensionValuesAsList(int minutesToAdd) {
        ArrayList<Integer> arrayList = getExtensionValuesAsList();

        if (-1 == minutesToAdd) {
            return arrayList;
        }

        // Values are collected first and removed after the loop, since removing from the list
        // while iterating over it would throw ConcurrentModificationException.
        ArrayList<Integer> remove = new ArrayList<>();
        for(Integer value : arrayList) {
            if(value % minutesToAdd != 0) {
                remove.add(value);
            }
        }
        arrayList.removeAll(remove);
        return arrayList;
    }

    public Boolean getReservationShowDriver() {
        if(reservationShowDriver == null) reservationShowDriver = true;
        return reservationShowDriver;
    }

    public Boolean getReservationShowRemark() {
        if(reservationShowRemark == null) reservationShowRemark = true;
        return reservationShowRemark;
    }

    public Boolean getShowCustomFields() {
        if(showCustomFields == null) showCustomFields = true;
        return showCustomFields;
    }

    public Boolean getShowReservationId() {
        if(showReservationId == null) showReservationId = true;
        return showReservationId;
    }

    public Boolean getShowCategory() {
        if(showCategory == null) showCategory = true;
        return showCategory;
    }

    public Boolean getShowTAN() {
        if(showTAN == null) showTAN = true;
        return showTAN;
    }


    public Boolean getUseSmartAccessBLE() {
        if(useSmartAccessBLE == null) useSmartAccessBLE = false;
        return useSmartAccessBLE;
    }

    public Boolean getUseSmartAccessGSM() {
        if(useSmartAccessGSM == null) useSmartAccessGSM = false;
        return useSmartAccessGSM;
    }

    /**
     * Defaults to VisibleInBoth when unset.
     */
    public ReservationUsageStateVisibility getReservationUsageStateVisibility() {
        if (reservationUsageStateVisibility == null){
            reservationUsageStateVisibility = ReservationUsageStateVisibility.VisibleInBoth;
        }
        return reservationUsageStateVisibility;
    }

    public HashMap<DeviceType, DistanceCheckConfig> getDistanceChecks() {
        return distanceChecks;
    }

    /**
     * Returns null both when no map is set and when the map has no entry for the device type, so
     * callers cannot tell these cases apart.
     */
    public DistanceCheckConfig getDistanceCheckConfigForDeviceType(DeviceType deviceType){
        if (distanceChecks != null) {
            return distanceChecks.get(deviceType);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.extensionValues);
        dest.writeValue(this.defaultStandardBookingLengthMinutes);
        dest.writeValue(this.reservationShowDriver);
        dest.writeValue(this.reservationShowRemark);
        dest.writeValue(this.showCategory);
        dest.writeValue(this.showCustomFields);
        dest.writeValue(this.showTAN);
        dest.writeValue(this.showReservationId);
        dest.writeValue(this.showPlannedDistance);
        dest.writeInt(this.reservationUsageStateVisibility == null ? -1 : this.reservationUsageStateVisibility.ordinal());
        dest.writeSerializable(this.distanceChecks);
        dest.writeValue(this.useSmartAccessGSM);
        dest.writeValue(this.useSmartAccessBLE);
    }

    protected ReservationConfiguration(Parcel in) {
        this.extensionValues = in.readString();
        this.defaultStandardBookingLengthMinutes = (Integer) in.readValue(Integer.class.getClassLoader());
        this.reservationShowDriver = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.reservationShowRemark = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showCategory = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showCustomFields = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showTAN = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showReservationId = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showPlannedDistance = (Boolean) in.readValue(Boolean.class.getClassLoader());
        int tmpReservationUsageStateVisibility = in.readInt();
        // Maps -1 back to null and any other number to the constant at that ordinal, which relies
        // on writer and reader sharing the same enum order.
        this.reservationUsageStateVisibility = tmpReservationUsageStateVisibility == -1 ? null : ReservationUsageStateVisibility.values()[tmpReservationUsageStateVisibility];
        this.distanceChecks = (HashMap<DeviceType, DistanceCheckConfig>) in.readSerializable();
        this.useSmartAccessGSM = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.useSmartAccessBLE = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<ReservationConfiguration> CREATOR = new Creator<ReservationConfiguration>() {
        @Override public ReservationConfiguration createFromParcel(Parcel source) {
            return new ReservationConfiguration(source);
        }

        @Override public ReservationConfiguration[] newArray(int size) {
            return new ReservationConfiguration[size];
        }
    };
}
