/*
 * Holds one estimate's parameters and a map from category id to PriceInfo, with a lookup that
 * returns null when the map is absent or has no entry for the id. It parcels the parameters first,
 * then the entry count, then each key and value in turn, and the Parcel constructor reads them
 * back in that order.
 */
package com.zendavio.cocosoftrestapi.entities.c2_25;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EstimateResult implements Parcelable, Serializable {
	private Map<Integer, PriceInfo> estimatesPerCategory;
	private EstimateParameters parameters;

	public EstimateResult() {
		
	}

	public Map<Integer, PriceInfo> getPriceInfosPerCategory() {
		return estimatesPerCategory;
	}

	public PriceInfo getPriceInfoForCategoryId(int cid) {
		if(estimatesPerCategory != null) {
			return estimatesPerCategory.get(cid);
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.parameters, flags);
		// A null map is written as count 0, so it comes back as an empty HashMap rather than null.
		dest.writeInt(this.estimatesPerCategory == null ? 0 : this.estimatesPerCategory.size());
		if (this.estimatesPerCategory != null) {
			for (Map.Entry<Integer, PriceInfo> entry : this.estimatesPerCategory.entrySet()) {
				dest.writeValue(entry.getKey());
				dest.writeParcelable(entry.getValue(), flags);
			}
		}
	}

	protected EstimateResult(Parcel in) {
		this.parameters = in.readParcelable(EstimateParameters.class.getClassLoader());
		int estimatesPerCategorySize = in.readInt();
		// Presizes the HashMap with the entry count. Each key is read with readValue because
		// writeValue wrote it with its type tag, and the result is cast back to Integer.
		this.estimatesPerCategory = new HashMap<>(estimatesPerCategorySize);
		for (int i = 0; i < estimatesPerCategorySize; i++) {
			Integer key = (Integer) in.readValue(Integer.class.getClassLoader());
			PriceInfo value = in.readParcelable(PriceInfo.class.getClassLoader());
			this.estimatesPerCategory.put(key, value);
		}
	}

	public static final Creator<EstimateResult> CREATOR = new Creator<EstimateResult>() {
		@Override
		public EstimateResult createFromParcel(Parcel source) {
			return new EstimateResult(source);
		}

		@Override
		public EstimateResult[] newArray(int size) {
			return new EstimateResult[size];
		}
	};
}
