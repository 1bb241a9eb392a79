/*
 * Records an item picked earlier, identified by a map element id and a search suggestion, together
 * with when it was last used, and can be parcelled. Equality and hash code consider only
 * mapElementId and arcSuggestion. Entries that differ only in lastUsed therefore count as equal,
 * so a hash set keeps one of them.
 */
package com.zendavio.basebookingapp.tools;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendavio.basebookingapp.tools.arcgis_api.ARCSuggestion;

import org.joda.time.DateTime;

public class HistoryEntry implements Parcelable {
    public Integer mapElementId;
    public com.zendavio.basebookingapp.tools.arcgis_api.ARCSuggestion arcSuggestion;
    public DateTime lastUsed;

    @Override
    public String toString() {
        return "HistoryEntry{" +
                "mapElementId=" + mapElementId +
                ", arcSuggestion=" + arcSuggestion +
                ", lastUsed=" + lastUsed +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;


        HistoryEntry that = (HistoryEntry) o;
        // Null-safe comparison: two null ids match, but a null and a non-null id do not.
        // arcSuggestion follows the same rule.
        return !(mapElementId != null ? !mapElementId.equals(that.mapElementId) : that.mapElementId != null) && !(arcSuggestion != null ? !arcSuggestion.equals(that.arcSuggestion) : that.arcSuggestion != null);
    }

    @Override
    public int hashCode() {
        int result = mapElementId != null ? mapElementId.hashCode() : 0;
        result = 31 * result + (arcSuggestion != null ? arcSuggestion.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the Integer, so a null id survives the round trip. lastUsed is not
        // written.
        dest.writeValue(this.mapElementId);
        dest.writeParcelable(this.arcSuggestion, flags);
    }

    public HistoryEntry() {
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. lastUsed stays null after
     * unparcelling.
     */
    protected HistoryEntry(Parcel in) {
        this.mapElementId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.arcSuggestion = in.readParcelable(com.zendavio.basebookingapp.tools.arcgis_api.ARCSuggestion.class.getClassLoader());
    }

    public static final Parcelable.Creator<HistoryEntry> CREATOR = new Parcelable.Creator<HistoryEntry>() {
        @Override
        public HistoryEntry createFromParcel(Parcel source) {
            return new HistoryEntry(source);
        }

        @Override
        public HistoryEntry[] newArray(int size) {
            return new HistoryEntry[size];
        }
    };
}
