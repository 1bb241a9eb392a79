/*
 * Parcelable holder for push settings: a push server URL plus the nested Android-specific settings
 * in PushConfigAndroid.
 */
package com.zendavio.basebookingapp.tools.push;

import android.os.Parcel;
import android.os.Parcelable;

public class PushConfig implements Parcelable {

    private String pushServerURL;
    private PushConfigAndroid android;

    public String getPushServerURL() {
        return pushServerURL;
    }

    public PushConfigAndroid getAndroid() {
        return android;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pushServerURL);
        // The write order, URL then the nested parcelable, must match the read order in
        // createFromParcel.
        dest.writeParcelable(android, flags);
    }

    public static final Creator<PushConfig> CREATOR = new Creator<PushConfig>() {
        @Override
        public PushConfig createFromParcel(Parcel source) {
            PushConfig c = new PushConfig();
            c.pushServerURL = source.readString();
            // PushConfigAndroid's class loader is needed to recreate the nested object; a null one
            // written earlier reads back as null.
            c.android = source.readParcelable(PushConfigAndroid.class.getClassLoader());
            return c;
        }

        @Override
        public PushConfig[] newArray(int size) {
            return new PushConfig[size];
        }
    };
}
