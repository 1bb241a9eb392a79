/*
 * Splits a price into time, distance and fee parts, each a DetailedPrice with pre-tax, after-tax
 * and tax amounts. The parts are parcelled as nested Parcelables in the order time, distance, fee,
 * and the Parcel constructor reads them in that same order. It passes DetailedPrice's class loader
 * so each nested object can be rebuilt, and a null part comes back null.
 */
package com.zendavio.cocosoftrestapi.entities.c2_25;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PriceDetails implements Parcelable, Serializable {
	private DetailedPrice time;
	private DetailedPrice distance;
	private DetailedPrice fee;

	public PriceDetails() {
		
	}
	
	public DetailedPrice getDistance() {
		return distance;
	}

	public DetailedPrice getFee() {
		return fee;
	}

	public DetailedPrice getTime() {
		return time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.time, flags);
		dest.writeParcelable(this.distance, flags);
		dest.writeParcelable(this.fee, flags);
	}

	protected PriceDetails(Parcel in) {
		this.time = in.readParcelable(DetailedPrice.class.getClassLoader());
		this.distance = in.readParcelable(DetailedPrice.class.getClassLoader());
		this.fee = in.readParcelable(DetailedPrice.class.getClassLoader());
	}

	public static final Creator<PriceDetails> CREATOR = new Creator<PriceDetails>() {
		@Override
		public PriceDetails createFromParcel(Parcel source) {
			return new PriceDetails(source);
		}

		@Override
		public PriceDetails[] newArray(int size) {
			return new PriceDetails[size];
		}
	};
}
