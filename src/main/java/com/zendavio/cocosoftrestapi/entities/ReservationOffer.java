/*
 * Holds one reservation offer as read-only data: what is offered (an item, or a category when
 * classbooked is true), where it is, and its time span as Date values, as Joda-Time UTC values,
 * and as a second UTC pair named with a gap. The derived getters choose between item and category
 * by that flag, and most of them turn any exception into a fallback value instead of throwing.
 * Equality and hashing use only the id, so offers with the same id count as one in sets and maps
 * whatever their other fields hold.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.google.android.gms.maps.model.LatLng;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.joda.time.DateTime;

public class ReservationOffer implements Serializable {

    private static final long serialVersionUID = -3421737374456093410L;

    private int id;

    private Item item;

    private Category category;

    private Location location;

    private City city;

    /**
     * The class has no setters or constructors, so these fields are only read here; from and until
     * are also the only fields that toString leaves out.
     */
    private Date from;
    private Date until;

    private DateTime fromUtc;
    private DateTime untilUtc;

    private DateTime fromWithGapUtc;
    private DateTime untilWithGapUtc;

    private boolean fixed;

    private boolean classbooked;

    private boolean shouldInsertIgnoreReason;

    private ArrayList<Integer> reservationsThatWillBeCancelled;

    /**
     * Maps each check result to its type; getCheckResultsForCheckResultType reads this map in
     * reverse, collecting keys by their value.
     */
    private Map<CheckResult, CheckResultType> checkResult;

    public int getId() {
        return id;
    }

    public Item getItem() {
        return item;
    }

    public Category getCategory() {
        return category;
    }

    public Location getLocation() {
        return location;
    }

    public City getCity() {
        return city;
    }

    public DateTime getFromUtc() {
        return fromUtc;
    }

    public DateTime getUntilUtc() {
        return untilUtc;
    }

    public DateTime getFromWithGapUtc() {
        return fromWithGapUtc;
    }

    public DateTime getUntilWithGapUtc() {
        return untilWithGapUtc;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isClassbooked() {
        return classbooked;
    }

    public boolean isShouldInsertIgnoreReason() {
        return shouldInsertIgnoreReason;
    }

    public ArrayList<Integer> getReservationsThatWillBeCancelled() {
        return reservationsThatWillBeCancelled;
    }

    /**
     * Picks the category name for class bookings and the item name otherwise; any exception, such
     * as a null item when the flag is false, yields an empty string.
     */
    public String getTitle() {
        try {
            return isClassbooked() ? category.getName() : item.getName();
        } catch (Exception e) {
            return "";
        }

    }

    public Date getFrom() {
        return from;
    }

    public Date getUntil() {
        return until;
    }

    /**
     * Chooses between category and item by the same flag as getTitle and getDescription.
     */
    public boolean hasDescription() {
        return isClassbooked() ? category.hasRemark() : item.hasRemark();
    }

    public String getDescription() {
        try {
            return isClassbooked() ? category.getRemark() : item.getRemark();
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * For class bookings the location's position is used. Otherwise the item's latest trip end
     * position is used only when the item reports its flag true and that position is non-null, and
     * the location's position is used in every other case. Any exception in these calls gives
     * null, so callers must handle a missing position.
     */
    public LatLng getPosition() {
        LatLng pos;
        try {
            if (isClassbooked()) {
                pos = location.getPosition().toLatLng();
            } else {
                if (item.getIsItemNotInUseAndGpsPositionUpToDate() && item.getLatestTripEndPosition() != null) {
                    pos = item.getLatestTripEndPosition().toLatLng();
                } else {
                    pos = location.getPosition().toLatLng();
                }
            }
        } catch (Exception e) {
            pos = null;
        }

        return pos;
    }

    public Map<CheckResult, CheckResultType> getCheckResult() {
        return checkResult;
    }

    /**
     * Scans every entry of checkResult and collects the keys whose value equals type, in the map's
     * iteration order; an empty list is returned when none match. checkResult must be non-null
     * here, and so must each value, because equals is called on it.
     */
    public ArrayList<CheckResult> getCheckResultsForCheckResultType(CheckResultType type) {
        ArrayList<CheckResult> results = new ArrayList<>();

        for (CheckResult result : checkResult.keySet()) {
            if(checkResult.get(result).equals(type)){
                results.add(result);
            }
        }
        return results;
    }


    @Override
    public String toString() {
        return "ReservationOffer [id=" + id + ", item=" + item + ", category=" + category + ", location=" + location + ", city=" + city + ", fromUtc=" + fromUtc + ", untilUtc=" + untilUtc + ", fromWithGapUtc="
               + fromWithGapUtc + ", untilWithGapUtc=" + untilWithGapUtc + ", fixed=" + fixed + ", classbooked=" + classbooked + ", shouldInsertIgnoreReason=" + shouldInsertIgnoreReason
               + ", reservationsThatWillBeCancelled=" + reservationsThatWillBeCancelled + ", checkResult=" + checkResult + "]";
    }

    @Override
    public int hashCode() {
        // Starts at 1, multiplies by 31 and adds the id, so id 5 gives 36; this matches equals,
        // which compares only id.
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Using getClass rather than instanceof means a subclass instance is never equal to a
        // ReservationOffer, even with the same id.
        if (getClass() != obj.getClass())
            return false;
        ReservationOffer other = (ReservationOffer) obj;
        if (id != other.id)
            return false;
        return true;
    }

}
