package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The demo account of the runtime configuration (JSON "DemoCredentials": "Username", "Password").
 */
public class DemoCredentials implements Parcelable {
    private String username;
    private String password;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the Parcel constructor.
        dest.writeString(this.username);
        dest.writeString(this.password);
    }

    protected DemoCredentials(Parcel in) {
        this.username = in.readString();
        this.password = in.readString();
    }

    public static final Parcelable.Creator<DemoCredentials> CREATOR = new Parcelable.Creator<DemoCredentials>() {
        @Override
        public DemoCredentials createFromParcel(Parcel source) {
            return new DemoCredentials(source);
        }

        @Override
        public DemoCredentials[] newArray(int size) {
            return new DemoCredentials[size];
        }
    };
}
