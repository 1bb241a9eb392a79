/*
 * Represents one search suggestion: a map element, an address suggestion, or both, optionally
 * flagged as a history entry and stamped with the time it was last used. getBody supplies the
 * displayed text and gives the map element's name priority over the suggestion text. Parceling
 * keeps the element, the suggestion and the history flag but not lastUsed, so a Place rebuilt from
 * a Parcel has no date. Sorting puts dated places first, newest first, then orders undated places
 * by body text.
 */
package com.zendavio.basebookingapp.tools;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCSuggestion;
import com.zendavio.cocosoftrestapi.entities.MapElement;

import org.joda.time.DateTime;

public class Place implements SearchSuggestion, Comparable<Place> {

    public MapElement mapElement;
    public ARCSuggestion suggestion;
    public boolean isHistoryEntry = false;
    public DateTime lastUsed;

    public Place() {
    }

    public Place(MapElement mapElement, ARCSuggestion suggestion, boolean isHistoryEntry) {
        this.mapElement = mapElement;
        this.suggestion = suggestion;
        this.isHistoryEntry = isHistoryEntry;
    }

    public Place(MapElement mapElement, boolean isHistoryEntry) {
        this.mapElement = mapElement;
        this.isHistoryEntry = isHistoryEntry;
    }

    public Place(ARCSuggestion suggestion, boolean isHistoryEntry) {
        this.suggestion = suggestion;
        this.isHistoryEntry = isHistoryEntry;
    }


    @Override
    public String getBody() {
        // Needs mapElement or suggestion to be set; if both are set, the map element's name wins.
        return mapElement != null ? mapElement.getName() : suggestion.text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in Place(Parcel): element, suggestion, flag.
        dest.writeParcelable(mapElement, flags);
        dest.writeParcelable(suggestion, flags);
        dest.writeByte((byte) (isHistoryEntry ? 1 : 0));
    }

    /**
     * lastUsed is not read back and stays null, so a restored place sorts among the undated ones.
     */
    protected Place(Parcel in) {
        mapElement = in.readParcelable(MapElement.class.getClassLoader());
        suggestion = in.readParcelable(ARCSuggestion.class.getClassLoader());
        isHistoryEntry = in.readByte() != 0;
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };


    /**
     * The comparison is reversed so newer dates come first. Example: this is dated 10:00 and o
     * 09:00; o.lastUsed.compareTo(lastUsed) is negative, so this sorts before o. A dated place
     * always precedes an undated one.
     */
    @Override
    public int compareTo(Place o) {
        // most recently used first
        if (lastUsed != null) {
            if (o.lastUsed != null) {
                return o.lastUsed.compareTo(lastUsed);
            } else {
                return -1;
            }
        }
        if (o.lastUsed != null) {
            return 1;
        }
        // Places without a date on either side are ordered by body text.
        return getBody().compareTo(o.getBody());
    }

    @Override
    public String toString() {
        // Includes lastUsed even though parceling drops it.
        final StringBuffer sb = new StringBuffer("Place{");
        sb.append("mapElement=").append(mapElement);
        sb.append(", suggestion=").append(suggestion);
        sb.append(", isHistoryEntry=").append(isHistoryEntry);
        sb.append(", lastUsed=").append(lastUsed);
        sb.append('}');
        return sb.toString();
    }
}
