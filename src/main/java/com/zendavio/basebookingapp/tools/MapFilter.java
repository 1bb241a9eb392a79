/*
 * Holds the map filter settings: a fuel level range, a set of hidden category ids, and switches
 * for showing combustion and electric items. Other code reads it through the getters, and the
 * renderer's mapElementMatchesMapFilter hides any element whose categories overlap the hidden set.
 * It travels between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must keep the same field order: max fuel level, then min fuel level, then the category set, then
 * the two flags as single bytes.
 */
package com.zendavio.basebookingapp.tools;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;

public class MapFilter implements Parcelable {


    /**
     * The hidden category set is stored by reference, so later changes to the caller's set show
     * through getHiddenCategories.
     */
    public MapFilter(int minFuelLevel, int maxFuelLevel, HashSet<Integer> hiddenCategories, boolean showCombustors, boolean showEVs) {
        this.minFuelLevel = minFuelLevel;
        this.maxFuelLevel = maxFuelLevel;
        this.hiddenCategories = hiddenCategories;
        this.showCombustors = showCombustors;
        this.showEVs = showEVs;
    }

    private int minFuelLevel;
    private int maxFuelLevel;
    private HashSet<Integer> hiddenCategories;

    // Only relevant for Provider that supports electric emobility item
    private boolean showCombustors = true;
    private boolean showEVs = true;

    /**
     * Reads fields in exactly the order writeToParcel wrote them, max before min. Swapping either
     * side would exchange the range bounds.
     */
    protected MapFilter(Parcel in) {
        maxFuelLevel = in.readInt();
        minFuelLevel = in.readInt();
        hiddenCategories = (HashSet<Integer>) in.readSerializable();
        showCombustors = in.readByte() != 0;
        showEVs = in.readByte() != 0;
    }

    /**
     * Returns a map filter, which filters no categories and fuel levels between 0 - 100 and combustor and EV elements shall be displayed
     */
    public static MapFilter createDefault() {
        // Default example: fuel range 0 to 100, an empty hidden set so no category overlaps, and
        // both item kinds shown.
        return new MapFilter(0, 100, new HashSet<Integer>(), true, true);
    }

    public HashSet<Integer> getHiddenCategories() {
        return hiddenCategories;
    }

    public void setHiddenCategories(HashSet<Integer> hiddenCategories) {
        this.hiddenCategories = hiddenCategories;
    }

    public int getMaxFuelLevel() {
        return maxFuelLevel;
    }

    public void setMaxFuelLevel(int maxFuelLevel) {
        this.maxFuelLevel = maxFuelLevel;
    }

    public int getMinFuelLevel() {
        return minFuelLevel;
    }

    public void setMinFuelLevel(int minFuelLevel) {
        this.minFuelLevel = minFuelLevel;
    }

    public boolean isShowCombustors() {
        return showCombustors;
    }

    public void setShowCombustors(boolean showCombustors) {
        this.showCombustors = showCombustors;
    }

    public boolean isShowEVs() {
        return showEVs;
    }

    public void setShowEVs(boolean showEVs) {
        this.showEVs = showEVs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxFuelLevel);
        dest.writeInt(minFuelLevel);
        dest.writeSerializable(hiddenCategories);
        dest.writeByte((byte) (showCombustors ? 1 : 0));
        dest.writeByte((byte) (showEVs ? 1 : 0));
    }

    /**
     * Android needs this CREATOR to rebuild a MapFilter from a Parcel through the protected
     * constructor.
     */
    public static final Creator<MapFilter> CREATOR = new Creator<MapFilter>() {
        @Override
        public MapFilter createFromParcel(Parcel in) {
            return new MapFilter(in);
        }

        @Override
        public MapFilter[] newArray(int size) {
            return new MapFilter[size];
        }
    };
}
