/*
 * Pairs an amount with its text form, exposes both only through getters, and parcels them as a
 * string followed by a double.
 */
package com.zendavio.cocosoftrestapi.entities.c2_25;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CurrencyValueText implements Parcelable, Serializable {
	private String text;
	private double value;

	public String getText() {
		return text;
	}

	public double getValue() {
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeDouble(value);
	}

	public static final Parcelable.Creator<CurrencyValueText> CREATOR = new Parcelable.Creator<CurrencyValueText>() {
		@Override
		public CurrencyValueText createFromParcel(final Parcel source) {
			// Uses the implicit no-argument constructor and sets the private fields directly,
			// which the nested class may do. The reads follow writeToParcel's order, and a null
			// text comes back as null.
			final CurrencyValueText obj = new CurrencyValueText();
			obj.text = source.readString();
			obj.value = source.readDouble();
			return obj;
		}

		@Override
		public CurrencyValueText[] newArray(final int size) {
			return new CurrencyValueText[size];
		}
	};		
}
