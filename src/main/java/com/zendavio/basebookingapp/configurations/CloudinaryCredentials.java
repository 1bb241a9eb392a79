/*
 * Holds a cloud name, an API key and an API secret for the Cloudinary service. It can check that
 * all three are filled in and can be passed through a Parcel.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudinaryCredentials implements Parcelable {
    private String cloudName;
    private String apiKey;
    private String apiSecret;

    public CloudinaryCredentials(String cloudName, String apiKey, String apiSecret) {
        this.cloudName = cloudName;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    public String getCloudName() {
        return cloudName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    /**
     * Returns true only when each of the three strings is non-null and non-empty. Whitespace still
     * counts as filled in, so a key of " " passes.
     */
    public boolean areValid() {
        return isStringNotEmpty(cloudName) && isStringNotEmpty(apiKey) && isStringNotEmpty(apiSecret);
    }

    private boolean isStringNotEmpty(String value) {
        return (value != null && !value.isEmpty());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes cloud name, key and secret in that order. The Parcel constructor reads them back in
     * the same order, so the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cloudName);
        dest.writeString(this.apiKey);
        dest.writeString(this.apiSecret);
    }

    protected CloudinaryCredentials(Parcel in) {
        this.cloudName = in.readString();
        this.apiKey = in.readString();
        this.apiSecret = in.readString();
    }

    public static final Parcelable.Creator<CloudinaryCredentials> CREATOR = new Parcelable.Creator<CloudinaryCredentials>() {
        @Override
        public CloudinaryCredentials createFromParcel(Parcel source) {
            return new CloudinaryCredentials(source);
        }

        @Override
        public CloudinaryCredentials[] newArray(int size) {
            return new CloudinaryCredentials[size];
        }
    };
}
