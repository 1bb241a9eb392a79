/*
 * Holds the inputs of a price estimate: the period start and end, an insurance flag, a distance
 * and a customer id. Callers can only read these values, and they are parcelled as byte, int, int,
 * long, long, with each date reduced to epoch milliseconds.
 */
package com.zendavio.cocosoftrestapi.entities.c2_25;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class EstimateParameters implements Parcelable, Serializable {
	private Date until;
	private boolean insurance;
	private int distance;
	private int customerId;
	private Date from;

	public EstimateParameters() {
		
	}

	public int getDistance() {
		return distance;
	}

	public int getCustomerId() {
		return customerId;
	}

	public Date getFrom() {
		return from;
	}

	public boolean isInsurance() {
		return insurance;
	}

	public Date getUntil() {
		return until;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The boolean is stored as a byte, 1 for true and 0 for false. The constructor treats any
		// non-zero byte as true.
		dest.writeByte(this.insurance ? (byte) 1 : (byte) 0);
		dest.writeInt(this.distance);
		dest.writeInt(this.customerId);
		// A null date is written as -1 and read back as null. For example, a null from writes -1L,
		// while a date at 1000 ms writes 1000L and is rebuilt as new Date(1000).
		dest.writeLong(from != null ? from.getTime() : -1);
		dest.writeLong(until != null ? until.getTime() : -1);
	}

	protected EstimateParameters(Parcel in) {
		this.insurance = in.readByte() != 0;
		this.distance = in.readInt();
		this.customerId = in.readInt();
		long tmpFrom = in.readLong();
		this.from = tmpFrom == -1 ? null : new Date(tmpFrom);
		long tmpUntil = in.readLong();
		this.until = tmpUntil == -1 ? null : new Date(tmpUntil);
	}

	public static final Creator<EstimateParameters> CREATOR = new Creator<EstimateParameters>() {
		@Override
		public EstimateParameters createFromParcel(Parcel source) {
			return new EstimateParameters(source);
		}

		@Override
		public EstimateParameters[] newArray(int size) {
			return new EstimateParameters[size];
		}
	};
}
