/*
 * Carries two analytics switches: whether crash reporting is enabled, and whether the user may
 * toggle analytics. Both are treated as true when they are not set. The configuration can be
 * passed on through Java serialization or through a Parcel.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AnalyticsConfiguration implements Serializable, Parcelable {

    private Boolean enableCrashlytics;

    /**
     * A null value counts as enabled. The getter stores true back into the field, so a parcel
     * written afterwards carries true rather than null.
     */
    public Boolean getEnableCrashlytics() {
        if (enableCrashlytics == null) {
            enableCrashlytics = true;
        }

        return enableCrashlytics;
    }

    private Boolean userCanToogleAnalytics;

    public Boolean getUserCanToogleAnalytics() {
        if (userCanToogleAnalytics == null) {
            userCanToogleAnalytics = true;
        }
        return userCanToogleAnalytics;
    }

    public AnalyticsConfiguration() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue keeps null distinct from false, and the Parcel constructor reads the two values
     * back in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.enableCrashlytics);
        dest.writeValue(this.userCanToogleAnalytics);
    }

    protected AnalyticsConfiguration(Parcel in) {
        this.enableCrashlytics = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.userCanToogleAnalytics = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Parcelable.Creator<AnalyticsConfiguration> CREATOR = new Parcelable.Creator<AnalyticsConfiguration>() {
        @Override
        public AnalyticsConfiguration createFromParcel(Parcel source) {
            return new AnalyticsConfiguration(source);
        }

        @Override
        public AnalyticsConfiguration[] newArray(int size) {
            return new AnalyticsConfiguration[size];
        }
    };
}
