/*
 * One geocoder suggestion, holding its display text, the magicKey that links it to a later
 * candidates lookup, and an isCollection flag. It is Parcelable so it can be passed in Intents or
 * Bundles.
 */
package com.zendavio.basebookingapp.tools.arcgis_api;

import android.os.Parcel;
import android.os.Parcelable;

public class ARCSuggestion implements Parcelable {
    public String text;
    public String magicKey;
    public boolean isCollection;

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order text, magicKey, isCollection (as one byte, 1 or 0). The
        // Parcel constructor must read them back in exactly this order.
        dest.writeString(this.text);
        dest.writeString(this.magicKey);
        dest.writeByte(this.isCollection ? (byte) 1 : (byte) 0);
    }

    public ARCSuggestion() {
    }

    protected ARCSuggestion(Parcel in) {
        this.text = in.readString();
        this.magicKey = in.readString();
        this.isCollection = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ARCSuggestion> CREATOR = new Parcelable.Creator<ARCSuggestion>() {
        @Override
        public ARCSuggestion createFromParcel(Parcel source) {
            return new ARCSuggestion(source);
        }

        @Override
        public ARCSuggestion[] newArray(int size) {
            return new ARCSuggestion[size];
        }
    };

    /**
     * Equality and hashCode use only text and magicKey. Two suggestions that differ only in
     * isCollection count as equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ARCSuggestion that = (ARCSuggestion) o;

        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        return !(magicKey != null ? !magicKey.equals(that.magicKey) : that.magicKey != null);
    }

    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + (magicKey != null ? magicKey.hashCode() : 0);
        return result;
    }
}
