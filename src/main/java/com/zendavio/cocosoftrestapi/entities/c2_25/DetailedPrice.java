/*
 * Groups three CurrencyValueText amounts for one price: before tax, after tax and the tax itself.
 * Each part is parcelled as a nested Parcelable, so a null part comes back as null.
 */
package com.zendavio.cocosoftrestapi.entities.c2_25;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class DetailedPrice implements Parcelable, Serializable {
	private CurrencyValueText preTax;
	private CurrencyValueText afterTax;
	private CurrencyValueText tax;

	public DetailedPrice() {
		
	}

	public CurrencyValueText getAfterTax() {
		return afterTax;
	}

	public CurrencyValueText getTax() {
		return tax;
	}

	public CurrencyValueText getPreTax() {
		return preTax;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(preTax, flags);
		dest.writeParcelable(afterTax, flags);
		dest.writeParcelable(tax, flags);
	}

	/**
	 * Reads the parts in the order preTax, afterTax, tax, which matches writeToParcel.
	 * CurrencyValueText's class loader is passed so that the class name written by writeParcelable
	 * can be resolved.
	 */
	protected DetailedPrice(Parcel in) {
		this.preTax = in.readParcelable(CurrencyValueText.class.getClassLoader());
		this.afterTax = in.readParcelable(CurrencyValueText.class.getClassLoader());
		this.tax = in.readParcelable(CurrencyValueText.class.getClassLoader());
	}

	public static final Creator<DetailedPrice> CREATOR = new Creator<DetailedPrice>() {
		@Override
		public DetailedPrice createFromParcel(Parcel source) {
			return new DetailedPrice(source);
		}

		@Override
		public DetailedPrice[] newArray(int size) {
			return new DetailedPrice[size];
		}
	};
}
