// Stand-in for com.ixrerex.nv.NetverifyDocumentData of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.nv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The data read from the scanned document.
 */
public class NetverifyDocumentData implements Parcelable {

    private final String mrzData;

    public NetverifyDocumentData(String mrzData) {
        this.mrzData = mrzData;
    }

    /**
     * @return the machine-readable zone as read, or null
     */
    public String getMrzData() {
        return mrzData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mrzData);
    }

    public static final Creator<NetverifyDocumentData> CREATOR = new Creator<NetverifyDocumentData>() {
        @Override
        public NetverifyDocumentData createFromParcel(Parcel source) {
            return new NetverifyDocumentData(source.readString());
        }

        @Override
        public NetverifyDocumentData[] newArray(int size) {
            return new NetverifyDocumentData[size];
        }
    };
}
