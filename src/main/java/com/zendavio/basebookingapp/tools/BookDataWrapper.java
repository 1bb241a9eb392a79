/*
 * Carries the state of a booking in progress as a Parcelable so it can pass between Android
 * components: its time range, booking data, cost and estimate results, driver and kilometre count.
 * Fields are filled by the constructor or by setters and read back through getters. writeToParcel
 * and the Parcel constructor must handle the same fields in the same order, or values end up in
 * the wrong fields.
 */
package com.zendavio.basebookingapp.tools;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendavio.cocosoftrestapi.entities.BookingData;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;

import java.util.Date;

public class BookDataWrapper implements Parcelable {

    private Date start, end;
    private BookingData bookingData;
    private CostEstimateResult costEstimateResult;
    private EstimateResult estimateResult;
    private String driverId;
    private int km;

    public void setBookingData(BookingData bookingData) {
        this.bookingData = bookingData;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setCostEstimateResult(CostEstimateResult costEstimateResult) {
        this.costEstimateResult = costEstimateResult;
    }

    public void setKm(int km) {
        this.km = km;
    }

    public EstimateResult getEstimateResult() {
        return estimateResult;
    }

    public void setEstimateResult(EstimateResult estimateResult) {
        this.estimateResult = estimateResult;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public BookDataWrapper(Date start, Date end, BookingData bookingData, CostEstimateResult costEstimateResult, EstimateResult estimateResult, String driverId, int km) {
        this.start = start;
        this.end = end;
        this.bookingData = bookingData;
        this.costEstimateResult = costEstimateResult;
        this.estimateResult = estimateResult;
        this.driverId = driverId;
        this.km = km;
    }

    /**
     * Returns -1 instead of throwing when bookingData or its default booking type is null, or when
     * the lookup fails in any other way.
     */
    public int getDefaultBookingTypeId() {
        try {
            return bookingData.getDefaultBookingType().getId();
        } catch (Exception e) {
            return -1;
        }
    }

    public CostEstimateResult getCostEstimateResult() {
        return costEstimateResult;
    }

    public BookingData getBookingData() {
        return bookingData;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getDriverId() {
        return driverId;
    }

    public int getKm() {
        return km;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Dates travel as epoch milliseconds, with -1 standing for null. A Date exactly one
        // millisecond before the epoch would therefore also come back as null.
        dest.writeLong(this.start != null ? this.start.getTime() : -1);
        dest.writeLong(this.end != null ? this.end.getTime() : -1);
        // bookingData and costEstimateResult go through Java serialization, while estimateResult
        // is written in its own Parcelable form.
        dest.writeSerializable(this.bookingData);
        dest.writeSerializable(this.costEstimateResult);
        dest.writeParcelable(this.estimateResult, flags);
        dest.writeString(this.driverId);
        dest.writeInt(this.km);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. km is a primitive int, so it
     * always has a value.
     */
    protected BookDataWrapper(Parcel in) {
        long tmpStart = in.readLong();
        this.start = tmpStart == -1 ? null : new Date(tmpStart);
        long tmpEnd = in.readLong();
        this.end = tmpEnd == -1 ? null : new Date(tmpEnd);
        this.bookingData = (BookingData) in.readSerializable();
        this.costEstimateResult = (CostEstimateResult) in.readSerializable();
        // EstimateResult's class loader is passed so that the nested Parcelable can be rebuilt.
        this.estimateResult = in.readParcelable(EstimateResult.class.getClassLoader());
        this.driverId = in.readString();
        this.km = in.readInt();
    }

    /**
     * Static creator the platform requires to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BookDataWrapper> CREATOR = new Parcelable.Creator<BookDataWrapper>() {
        @Override
        public BookDataWrapper createFromParcel(Parcel source) {
            return new BookDataWrapper(source);
        }

        @Override
        public BookDataWrapper[] newArray(int size) {
            return new BookDataWrapper[size];
        }
    };
}
