/*
 * Configures a distance check: a maximum distance, and a map from each failure situation (missing
 * permission, location service off, unknown position, too far away) to a consequence of none, a
 * question or a denial. The configuration can be passed on through Java serialization or through a
 * Parcel.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

public class DistanceCheckConfig implements Serializable, Parcelable {

    public enum Case {
        PermissionMissing,
        LocationServiceOff,
        PositionUnknown,
        PositionKnownButTooFarAway
    }

    public enum Consequence {
        None,
        Question,
        Deny
    }

    /**
     * Stays 0 when the object is built with the no-arg constructor.
     */
    private int maxDistance;
    private HashMap<Case, Consequence> cases;

    public DistanceCheckConfig() {
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public HashMap<Case, Consequence> getCases() {
        return cases;
    }

    /**
     * Returns null both when no map is configured and when the given case has no entry, so callers
     * must treat a null consequence as unconfigured.
     */
    public Consequence getConsequenceForCase(Case aCase) {
        if (cases != null) {
            return cases.get(aCase);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * maxDistance is written first and read first. The map travels through Java serialization
     * inside the parcel, so a null map comes back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.maxDistance);
        dest.writeSerializable(this.cases);
    }

    protected DistanceCheckConfig(Parcel in) {
        this.maxDistance = in.readInt();
        this.cases = (HashMap<Case, Consequence>) in.readSerializable();
    }

    public static final Parcelable.Creator<DistanceCheckConfig> CREATOR = new Parcelable.Creator<DistanceCheckConfig>() {
        @Override
        public DistanceCheckConfig createFromParcel(Parcel source) {
            return new DistanceCheckConfig(source);
        }

        @Override
        public DistanceCheckConfig[] newArray(int size) {
            return new DistanceCheckConfig[size];
        }
    };

    public DistanceCheckConfig(int maxDistance, HashMap<Case, Consequence> cases) {
        this.maxDistance = maxDistance;
        this.cases = cases;
    }
}
