/*
 * Parcelable holder for three Android push strings, a sender id, a variant id and a variant
 * secret, exposed through getters.
 */
package com.zendavio.basebookingapp.tools.push;

import android.os.Parcel;
import android.os.Parcelable;

public class PushConfigAndroid implements Parcelable {

    private String senderID;
    private String variantID;
    private String variantSecret;

    public String getSenderID() {
        return senderID;
    }

    public String getVariantID() {
        return variantID;
    }

    public String getVariantSecret() {
        return variantSecret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order senderID, variantID, variantSecret; createFromParcel reads them
        // back in the same order, so any change must touch both.
        dest.writeString(senderID);
        dest.writeString(variantID);
        dest.writeString(variantSecret);
    }

    public static final Creator<PushConfigAndroid> CREATOR = new Creator<PushConfigAndroid>() {
        @Override
        public PushConfigAndroid createFromParcel(Parcel source) {
            // Uses the implicit no-argument constructor and assigns the private fields directly,
            // which the nested anonymous class is allowed to do.
            PushConfigAndroid c = new PushConfigAndroid();
            c.senderID = source.readString();
            c.variantID = source.readString();
            c.variantSecret = source.readString();
            return c;
        }

        @Override
        public PushConfigAndroid[] newArray(int size) {
            return new PushConfigAndroid[size];
        }
    };
}
