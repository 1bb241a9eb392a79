/*
 * Holds one configurable content entry: a title or title resource name, a content type, a value,
 * an opening mode, a camera permission mode and a visibility. It can be passed on through Java
 * serialization or through an Android Parcel. In the parcel form every enum field is written as
 * its ordinal, with -1 standing for null, and the fields are read back in the same order.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendavio.basebookingapp.enums.AdditionalContentType;
import com.zendavio.basebookingapp.enums.AdditionalContentVisibility;

import java.io.Serializable;

public class AdditionalContent implements Serializable, Parcelable {

    /**
     * Leaves every field null; getVisibility fills in its default the first time it is read.
     */
    public AdditionalContent() {

    }

    public enum OpeningMode {
        external,
        internal
    }

    public enum CameraPermissionMode {
        unused,
        optional,
        required
    }

    private String title;
    private String titleResourceName;
    private AdditionalContentType type;
    private String value;
    private OpeningMode openingMode;
    private CameraPermissionMode cameraPermissionMode;
    private AdditionalContentVisibility visibility;

    public String getValue() {
        return value;
    }

    public String getTitleResourceName() {
        return titleResourceName;
    }

    public String getTitle() {
        return title;
    }

    public AdditionalContentType getType() {
        return type;
    }

    public OpeningMode getOpeningMode() {
        return openingMode;
    }

    public CameraPermissionMode getCameraPermissionMode() {
        return cameraPermissionMode;
    }

    /**
     * A missing visibility is replaced by always and stored in the field, so any parcelling after
     * this call writes that ordinal instead of -1.
     */
    public AdditionalContentVisibility getVisibility() {
        if (visibility == null) {
            visibility = AdditionalContentVisibility.always;
        }
        return visibility;
    }

    /**
     * Leaves titleResourceName, cameraPermissionMode and visibility null.
     */
    public AdditionalContent(String title, AdditionalContentType type, String value, OpeningMode openingMode) {
        this.title = title;
        this.type = type;
        this.value = value;
        this.openingMode = openingMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor exactly: title, titleResourceName, type,
     * value, openingMode, visibility, cameraPermissionMode. Enums travel as ordinals, so
     * reordering enum constants changes which constant an existing parcel decodes to.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.titleResourceName);
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.value);
        dest.writeInt(this.openingMode == null ? -1 : this.openingMode.ordinal());
        dest.writeInt(this.visibility == null ? -1 : this.visibility.ordinal());
        dest.writeInt(this.cameraPermissionMode == null ? -1 : this.cameraPermissionMode.ordinal());
    }

    /**
     * Maps -1 back to null and any other int n to values()[n]. For example, OpeningMode internal
     * is written as 1 and read back as OpeningMode.values()[1].
     */
    protected AdditionalContent(Parcel in) {
        this.title = in.readString();
        this.titleResourceName = in.readString();
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : AdditionalContentType.values()[tmpType];
        this.value = in.readString();
        int tmpOpeningMode = in.readInt();
        this.openingMode = tmpOpeningMode == -1 ? null : OpeningMode.values()[tmpOpeningMode];
        int tmpVisibility = in.readInt();
        this.visibility = tmpVisibility == -1 ? null : AdditionalContentVisibility.values()[tmpVisibility];
        int tmpCameraPermissionMode = in.readInt();
        this.cameraPermissionMode = tmpCameraPermissionMode == -1 ? null : CameraPermissionMode.values()[tmpCameraPermissionMode];
    }

    public static final Parcelable.Creator<AdditionalContent> CREATOR = new Parcelable.Creator<AdditionalContent>() {
        @Override
        public AdditionalContent createFromParcel(Parcel source) {
            return new AdditionalContent(source);
        }

        @Override
        public AdditionalContent[] newArray(int size) {
            return new AdditionalContent[size];
        }
    };
}
