/*
 * Carries five int counts for one category, available and total, each split into Ev and NotEv, and
 * moves them between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * pass the five values through CREATOR in one fixed order, so that order is the contract between
 * them.
 */
package com.zendavio.cocosoftrestapi.entities.c2_29;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ItemsByCategory implements Serializable,Parcelable{

    private int category;

    private int availableNotEv;

    private int availableEv;

    private int totalNotEv;

    private int totalEv;

    public int getCategory() {
        return category;
    }

    public int getAvailableNotEv() {
        return availableNotEv;
    }

    public int getAvailableEv() {
        return availableEv;
    }

    public int getTotalNotEv() {
        return totalNotEv;
    }

    public int getTotalEv() {
        return totalEv;
    }

    /**
     * The write order here must match the read order in the Parcel constructor; swapping two lines
     * would silently swap their values on the other side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.category);
        dest.writeInt(this.availableNotEv);
        dest.writeInt(this.availableEv);
        dest.writeInt(this.totalNotEv);
        dest.writeInt(this.totalEv);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves all five counts at zero.
     */
    public ItemsByCategory() {
    }

    protected ItemsByCategory(Parcel in) {
        this.category = in.readInt();
        this.availableNotEv = in.readInt();
        this.availableEv = in.readInt();
        this.totalNotEv = in.readInt();
        this.totalEv = in.readInt();
    }

    public static final Parcelable.Creator<ItemsByCategory> CREATOR = new Parcelable.Creator<ItemsByCategory>() {
        @Override
        public ItemsByCategory createFromParcel(Parcel source) {
            return new ItemsByCategory(source);
        }

        @Override
        public ItemsByCategory[] newArray(int size) {
            return new ItemsByCategory[size];
        }
    };
}
