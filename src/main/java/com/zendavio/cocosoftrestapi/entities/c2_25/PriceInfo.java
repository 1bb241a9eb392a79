/*
 * Bundles a total DetailedPrice, its PriceDetails breakdown, an optional inclusive distance, and a
 * flag that says whether the after-tax figure is the one to show. getPreferredTotalText uses that
 * flag to choose which of the total's texts to return.
 */
package com.zendavio.cocosoftrestapi.entities.c2_25;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PriceInfo implements Parcelable, Serializable {
	private DetailedPrice total;
	private PriceDetails details;
	private Integer distanceInclusive;
	private boolean afterTaxPreferred;

	public PriceInfo() {
		
	}

	public boolean isAfterTaxPreferred() {
		return afterTaxPreferred;
	}

	public PriceDetails getDetails() {
		return details;
	}

	public Integer getDistanceInclusive() {
		return distanceInclusive;
	}

	public String getPreferredTotalText() {
		// Needs total and the chosen CurrencyValueText to be non-null. With afterTaxPreferred true
		// it returns total.afterTax.text, otherwise total.preTax.text.
		return afterTaxPreferred ? getTotal().getAfterTax().getText() : getTotal().getPreTax().getText();
	}

	public DetailedPrice getTotal() {
		return total;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.total, flags);
		dest.writeParcelable(this.details, flags);
		// writeValue tags the Integer with its type, so a null distanceInclusive is kept as null.
		// The matching readValue and cast restore it.
		dest.writeValue(this.distanceInclusive);
		dest.writeByte(this.afterTaxPreferred ? (byte) 1 : (byte) 0);
	}

	protected PriceInfo(Parcel in) {
		this.total = in.readParcelable(DetailedPrice.class.getClassLoader());
		this.details = in.readParcelable(PriceDetails.class.getClassLoader());
		this.distanceInclusive = (Integer) in.readValue(Integer.class.getClassLoader());
		this.afterTaxPreferred = in.readByte() != 0;
	}

	public static final Creator<PriceInfo> CREATOR = new Creator<PriceInfo>() {
		@Override
		public PriceInfo createFromParcel(Parcel source) {
			return new PriceInfo(source);
		}

		@Override
		public PriceInfo[] newArray(int size) {
			return new PriceInfo[size];
		}
	};
}
