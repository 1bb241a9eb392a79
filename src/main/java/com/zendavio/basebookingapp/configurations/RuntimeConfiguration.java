/*
 * Holds the app's runtime settings as five nested configuration sections plus a rejection mode,
 * and moves them between Android components through a Parcel. Every getter fills in a default on
 * first read, so callers never see null even when a section was absent from the parcel.
 * writeToParcel and the Parcel constructor must write and read the fields in exactly the same
 * order, because a Parcel carries no field names.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class RuntimeConfiguration implements Serializable, Parcelable {

    private GeneralConfiguration general;

    private RejectionMode rejectionMode;

    private MapConfiguration map;

    private NavigationMenuConfiguration navigationMenu;

    private ReservationConfiguration reservation;

    private AnalyticsConfiguration analytics;

    public RuntimeConfiguration() {
    }

    public GeneralConfiguration getGeneralConfiguration() {
        if (general == null) general = new GeneralConfiguration();
        return general;
    }

    /**
     * Defaults to RejectionMode.ok and stores it, so after setRejectionMode(null) the next read
     * returns ok again.
     */
    public RejectionMode getRejectionMode() {
        if (rejectionMode == null) rejectionMode = RejectionMode.ok;
        return rejectionMode;
    }

    public void setRejectionMode(RejectionMode rejectionMode) {
        this.rejectionMode = rejectionMode;
    }

    public MapConfiguration getMapConfiguration() {
        if (map == null) map = new MapConfiguration();
        return map;
    }

    public NavigationMenuConfiguration getNavigationMenuConfiguration() {
        if (navigationMenu == null) navigationMenu = new NavigationMenuConfiguration();
        return navigationMenu;
    }

    public ReservationConfiguration getReservationConfiguration() {
        if (reservation == null) reservation = new ReservationConfiguration();
        return reservation;
    }

    public AnalyticsConfiguration getAnalyticsConfiguration() {
        if (analytics == null) analytics = new AnalyticsConfiguration();
        return analytics;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is general, map, navigationMenu, reservation, analytics, then the
        // rejection mode. The Parcel constructor reads them back in that order, so reordering
        // either side shifts every later field.
        dest.writeParcelable(this.general, flags);
        dest.writeParcelable(this.map, flags);
        dest.writeParcelable(this.navigationMenu, flags);
        dest.writeParcelable(this.reservation, flags);
        dest.writeParcelable(this.analytics, flags);
        // The enum travels as its ordinal, with -1 for null; for example, the third constant is
        // written as 2. The number only maps back to the same constant while RejectionMode keeps
        // its declaration order.
        dest.writeInt(this.rejectionMode == null ? -1 : this.rejectionMode.ordinal());
    }

    protected RuntimeConfiguration(Parcel in) {
        this.general = in.readParcelable(GeneralConfiguration.class.getClassLoader());
        this.map = in.readParcelable(MapConfiguration.class.getClassLoader());
        this.navigationMenu = in.readParcelable(NavigationMenuConfiguration.class.getClassLoader());
        this.reservation = in.readParcelable(ReservationConfiguration.class.getClassLoader());
        this.analytics = in.readParcelable(AnalyticsConfiguration.class.getClassLoader());
        int tmpRejectionMode = in.readInt();
        // -1 restores null, which getRejectionMode then turns into ok; any other value indexes
        // values() directly.
        this.rejectionMode = tmpRejectionMode == -1 ? null : RejectionMode.values()[tmpRejectionMode];
    }

    public static final Creator<RuntimeConfiguration> CREATOR = new Creator<RuntimeConfiguration>() {
        @Override
        public RuntimeConfiguration createFromParcel(Parcel source) {
            return new RuntimeConfiguration(source);
        }

        @Override
        public RuntimeConfiguration[] newArray(int size) {
            return new RuntimeConfiguration[size];
        }
    };
}
