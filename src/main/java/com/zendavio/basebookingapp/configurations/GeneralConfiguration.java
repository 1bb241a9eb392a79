/*
 * Holds app-wide settings, most of them as boxed fields that may be null, so a value missing from
 * the source stays null instead of becoming a Java zero or false. Most Boolean and Integer getters
 * replace a null with a default, usually a DEFAULT_ constant, and store it back into the field, so
 * a first read also changes what the object holds; the String getters return their field
 * unchanged. The object can travel through Java serialization or an Android Parcel, and the Parcel
 * writer and the Parcel constructor must list the fields in the same order. Cloudinary credentials
 * are handed out only while the Cloudinary flag is on.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Boxed types matter here: a primitive field could not tell "not set" apart from false or 0, and
 * the getters' default logic depends on null.
 */
public class GeneralConfiguration implements Serializable, Parcelable {

    public static final boolean DEFAULT_PACKAGE_VCS = false;
    public static final int DEFAULT_VCS_TIMEOUT = 30;

    public static final boolean DEFAULT_ENABLE_START_DIRECTLY = false;

    public static final boolean DEFAULT_USE_KM = true;
    public static final boolean DEFAULT_USE_PRICES = true;
    public static final boolean DEFAULT_SHOW_ZERO_FUEL_LEVEL = true;
    public static final boolean DEFAULT_LOAD_ESTIMATE_JUST_IN_TIME = false;
    public static final boolean DEFAULT_ENABLE_PRICE_DETAIL_DIALOG = true;
    public static final boolean DEFAULT_SHOW_START_DIRECTLY_CONFIRMATION = false;

    /**
     * Public and possibly null until getAdditionalValuesLogin runs, which replaces null with an
     * empty list.
     */
    public ArrayList<AdditionalContent> additionalValuesLogin;

    /**
     * Read through getBaseUrl, which makes sure the value ends with a slash.
     */
    private String baseUrl;
    private String placesApiKey;

    private Integer vcsTimeout;
    private Boolean packageVcs;

    private Boolean enableStartDirectly;
    private Boolean showBookConfirmation;
    private Boolean showStartDirectlyConfirmation;

    private Boolean usePrices;
    private Boolean enablePriceDetailDialog;
    private Boolean loadEstimateJustInTime;
    private Boolean showZeroFuelLevel;
    private Boolean useKM;

    private String loginLogoUrl;
    private String menuLogoUrl;

    private String contactLogoUrl;

    private String forgotPasswordUrl;
    private String registerUrl;

    private String privacyUrl;

    private Integer timeout;
    private Integer retries;
    private Integer distanceMaxValue;
    private Integer imageUploadLimit;

    private Boolean enableCloudinary;
    /**
     * Kept even while Cloudinary is disabled, but getCloudinaryCredentials hides it in that case.
     */
    private CloudinaryCredentials cloudinaryCredentials;
    private DemoCredentials demoCredentials;

    private Boolean enableLoggingOfSlowRequests;
    private Integer slowRequestTime;

    private Boolean enableCustomTrialCredentials;
    private String customTrialUsername;
    private String customTrialPassword;

    private Boolean useLastImageForCircle;
    private Boolean isCocoSoftDown;

    private Boolean multipleVcsIsActive;
    private String profilePaymentManagementUrl;

    public static final boolean DEFAULT_ENABLE_LOGGING_OF_SLOW_REQUESTS = true;
    public static final int DEFAULT_RETRIES = 1;
    public static final int DEFAULT_TIMEOUT = 30000;
    public static final boolean DEFAULT_SHOW_BOOK_CONFIRMATION = false;
    public static final boolean DEFAULT_MULTIPLE_VCS_IS_ACTIVE = false;
    public static final int DEFAULT_DISTANCE_MAX_VALUE = 100;
    public static final int DEFAULT_IMAGE_UPLOAD_LIMIT = 0;
    public static final int DEFAULT_SLOW_REQUEST_TIME = 10000;

    /**
     * Unlike most getters, this one does not write the default back, so the field stays null and a
     * Parcel copy still carries null.
     */
    public Boolean getMultipleVcsIsActive() {
        return multipleVcsIsActive == null ? DEFAULT_MULTIPLE_VCS_IS_ACTIVE : multipleVcsIsActive;
    }

    /**
     * Leaves every field null, so each getter falls back to its default until deserialization sets
     * a value.
     */
    public GeneralConfiguration() {
    }

    /**
     * Appends a missing slash and keeps it in the field, so later reads and a later writeToParcel
     * see the changed value. For example, "host/api" becomes "host/api/" on the first call and
     * comes back unchanged on the next. A null stays null.
     */
    public String getBaseUrl() {
        if (baseUrl == null)
            return null;
        if (!baseUrl.endsWith("/"))
            this.baseUrl += "/";
        return baseUrl;
    }

    public Boolean getEnableCloudinary() {
        if (enableCloudinary == null)
            enableCloudinary = false;
        return enableCloudinary; //  default is deactivated
    }

    /**
     * The checks short-circuit: when Cloudinary is off, getCloudinaryCredentials would return null
     * anyway, and areValid is only called on a non-null object.
     */
    public boolean hasValidCloudinaryCredentials() {
        return getEnableCloudinary()
                && getCloudinaryCredentials() != null
                && getCloudinaryCredentials().areValid();
    }

    /**
     * Returns null while the flag is off, even when credentials were loaded.
     */
    public CloudinaryCredentials getCloudinaryCredentials() {
        return getEnableCloudinary() ? cloudinaryCredentials : null;
    }

    public Boolean getEnableCustomTrialCredentials() {
        if (enableCustomTrialCredentials == null)
            enableCustomTrialCredentials = false;
        return enableCustomTrialCredentials; //  default is deactivated
    }

    public Boolean getEnablePriceDetailDialog() {
        if (enablePriceDetailDialog == null)
            enablePriceDetailDialog = DEFAULT_ENABLE_PRICE_DETAIL_DIALOG;
        return enablePriceDetailDialog;
    }

    /**
     * Needs both username and password to be non-null and non-empty. The
     * enableCustomTrialCredentials flag is not consulted here.
     */
    public boolean hasValidTrialCredentials() {
        return customTrialUsername != null
                && !customTrialUsername.isEmpty()
                && customTrialPassword != null
                && !customTrialPassword.isEmpty();
    }

    /**
     * Same lazy pattern as the other flags: null becomes false and is stored.
     */
    public Boolean getCocoSoftDown() {
        if (isCocoSoftDown == null) {
            isCocoSoftDown = false;
        }
        return isCocoSoftDown;
    }

    public String getCustomTrialPassword() {
        return customTrialPassword;
    }

    public String getCustomTrialUsername() {
        return customTrialUsername;
    }

    /**
     * Lazy default: null is replaced by DEFAULT_PACKAGE_VCS and stored, as in the other flag and
     * number getters below.
     */
    public Boolean getPackageVcs() {
        if (packageVcs == null)
            packageVcs = DEFAULT_PACKAGE_VCS;
        return packageVcs; //  default is deactivated
    }

    public Integer getVcsTimeout() {
        if (vcsTimeout == null)
            vcsTimeout = DEFAULT_VCS_TIMEOUT;
        return vcsTimeout;
    }

    public String getPlacesApiKey() {
        return placesApiKey;
    }

    public Boolean getEnableStartDirectly() {
        if (enableStartDirectly == null)
            enableStartDirectly = DEFAULT_ENABLE_START_DIRECTLY;
        return enableStartDirectly;
    }

    public Boolean getUsePrices() {
        if (usePrices == null)
            usePrices = DEFAULT_USE_PRICES;
        return usePrices;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    /**
     * An unset value becomes 1 and is stored.
     */
    public Integer getRetries() {
        if (retries == null)
            retries = DEFAULT_RETRIES;
        return retries;
    }

    /**
     * An unset value becomes 30000 and is stored after the first read, like the others.
     */
    public Integer getTimeout() {
        if (timeout == null)
            timeout = DEFAULT_TIMEOUT;
        return timeout;
    }

    public String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public DemoCredentials getDemoCredentials() {
        return demoCredentials;
    }

    public Boolean getShowZeroFuelLevel() {
        if (showZeroFuelLevel == null)
            showZeroFuelLevel = DEFAULT_SHOW_ZERO_FUEL_LEVEL;
        return showZeroFuelLevel;
    }

    /**
     * Returns a primitive, which unboxes the field; the null check just before it keeps the
     * unboxing from throwing.
     */
    public boolean getUseKM() {
        if (useKM == null)
            useKM = DEFAULT_USE_KM;
        return useKM;
    }

    public Boolean getLoadEstimateJustInTime() {
        if (loadEstimateJustInTime == null)
            loadEstimateJustInTime = DEFAULT_LOAD_ESTIMATE_JUST_IN_TIME;
        return loadEstimateJustInTime;
    }

    public Boolean getShowBookConfirmation() {
        if (showBookConfirmation == null)
            showBookConfirmation = DEFAULT_SHOW_BOOK_CONFIRMATION;
        return showBookConfirmation;
    }

    public Boolean getEnableLoggingOfSlowRequests() {
        if (enableLoggingOfSlowRequests == null)
            enableLoggingOfSlowRequests = DEFAULT_ENABLE_LOGGING_OF_SLOW_REQUESTS;
        return enableLoggingOfSlowRequests;
    }

    public Integer getSlowRequestTime() {
        if (slowRequestTime == null)
            slowRequestTime = DEFAULT_SLOW_REQUEST_TIME;
        return slowRequestTime;
    }

    public Boolean getShowStartDirectlyConfirmation() {
        if (showStartDirectlyConfirmation == null)
            showStartDirectlyConfirmation = DEFAULT_SHOW_START_DIRECTLY_CONFIRMATION;
        return showStartDirectlyConfirmation;
    }

    public String getLoginLogoUrl() {
        return loginLogoUrl;
    }

    public String getMenuLogoUrl() {
        return menuLogoUrl;
    }

    /**
     * Creates and stores an empty list on null, so items a caller adds to the returned list stay
     * in this object.
     */
    public ArrayList<AdditionalContent> getAdditionalValuesLogin() {
        if (additionalValuesLogin == null)
            additionalValuesLogin = new ArrayList<>();
        return additionalValuesLogin;
    }

    /**
     * Defaults to true through a literal rather than a DEFAULT_ constant.
     */
    public Boolean getUseLastImageForCircle() {
        if (useLastImageForCircle == null)
            useLastImageForCircle = true;
        return useLastImageForCircle;
    }

    public String getContactLogoUrl() {
        return contactLogoUrl;
    }

    /**
     * Returns int; the null check supplies 100 before the unboxing.
     */
    public int getDistanceMaxValue() {
        if (distanceMaxValue == null)
            distanceMaxValue = DEFAULT_DISTANCE_MAX_VALUE;
        return distanceMaxValue;
    }

    public String getProfilePaymentManagementUrl() {
        return profilePaymentManagementUrl;
    }

    /**
     * Returns int; an unset limit becomes 0.
     */
    public int getImageUploadLimit() {
        if (imageUploadLimit == null)
            imageUploadLimit = DEFAULT_IMAGE_UPLOAD_LIMIT;
        return imageUploadLimit;
    }

    //region Parcelable
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every write here has a matching read at the same position in the Parcel constructor.
        // Adding, removing or reordering a field on one side only shifts every later read and
        // gives wrong values or cast failures.
        dest.writeTypedList(this.additionalValuesLogin);
        dest.writeString(this.baseUrl);
        dest.writeString(this.placesApiKey);
        // writeValue is used for the boxed fields because it records a type tag and keeps null,
        // which writeInt on an unboxed value could not do.
        dest.writeValue(this.vcsTimeout);
        dest.writeValue(this.packageVcs);
        dest.writeValue(this.enableStartDirectly);
        dest.writeValue(this.showBookConfirmation);
        dest.writeValue(this.showStartDirectlyConfirmation);
        dest.writeValue(this.usePrices);
        dest.writeValue(this.enablePriceDetailDialog);
        dest.writeValue(this.loadEstimateJustInTime);
        dest.writeValue(this.showZeroFuelLevel);
        dest.writeValue(this.useKM);
        dest.writeString(this.loginLogoUrl);
        dest.writeString(this.menuLogoUrl);
        dest.writeString(this.contactLogoUrl);
        dest.writeString(this.forgotPasswordUrl);
        dest.writeString(this.registerUrl);
        dest.writeString(this.privacyUrl);
        dest.writeValue(this.timeout);
        dest.writeValue(this.retries);
        dest.writeValue(this.distanceMaxValue);
        dest.writeValue(this.enableCloudinary);
        // writeParcelable stores the class name before the contents, and a null credentials object
        // is written as null and read back as null.
        dest.writeParcelable(this.cloudinaryCredentials, flags);
        dest.writeParcelable(this.demoCredentials, flags);
        dest.writeValue(this.enableLoggingOfSlowRequests);
        dest.writeValue(this.slowRequestTime);
        dest.writeValue(this.enableCustomTrialCredentials);
        dest.writeString(this.customTrialUsername);
        dest.writeString(this.customTrialPassword);
        dest.writeValue(this.useLastImageForCircle);
        dest.writeValue(this.isCocoSoftDown);
        dest.writeValue(this.multipleVcsIsActive);
        dest.writeString(this.profilePaymentManagementUrl);
        dest.writeValue(this.imageUploadLimit);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. Values that were null when written
     * come back null and get their defaults again from the getters.
     */
    protected GeneralConfiguration(Parcel in) {
        // Uses AdditionalContent.CREATOR to rebuild each element of the list.
        this.additionalValuesLogin = in.createTypedArrayList(AdditionalContent.CREATOR);
        this.baseUrl = in.readString();
        this.placesApiKey = in.readString();
        // The cast relies on the written value having been an Integer or null; readValue returns
        // null for a null entry.
        this.vcsTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        this.packageVcs = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.enableStartDirectly = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showBookConfirmation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showStartDirectlyConfirmation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.usePrices = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.enablePriceDetailDialog = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.loadEstimateJustInTime = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showZeroFuelLevel = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.useKM = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.loginLogoUrl = in.readString();
        this.menuLogoUrl = in.readString();
        this.contactLogoUrl = in.readString();
        this.forgotPasswordUrl = in.readString();
        this.registerUrl = in.readString();
        this.privacyUrl = in.readString();
        this.timeout = (Integer) in.readValue(Integer.class.getClassLoader());
        this.retries = (Integer) in.readValue(Integer.class.getClassLoader());
        this.distanceMaxValue = (Integer) in.readValue(Integer.class.getClassLoader());
        this.enableCloudinary = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // The class loader lets Parcel find CloudinaryCredentials by the class name written
        // earlier.
        this.cloudinaryCredentials = in.readParcelable(CloudinaryCredentials.class.getClassLoader());
        this.demoCredentials = in.readParcelable(DemoCredentials.class.getClassLoader());
        this.enableLoggingOfSlowRequests = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.slowRequestTime = (Integer) in.readValue(Integer.class.getClassLoader());
        this.enableCustomTrialCredentials = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.customTrialUsername = in.readString();
        this.customTrialPassword = in.readString();
        this.useLastImageForCircle = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isCocoSoftDown = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.multipleVcsIsActive = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.profilePaymentManagementUrl = in.readString();
        this.imageUploadLimit = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android looks up this static field by name to rebuild the object, so it must stay public
     * static final and be named CREATOR.
     */
    public static final Parcelable.Creator<GeneralConfiguration> CREATOR = new Parcelable.Creator<GeneralConfiguration>() {
        @Override
        public GeneralConfiguration createFromParcel(Parcel source) {
            return new GeneralConfiguration(source);
        }

        @Override
        public GeneralConfiguration[] newArray(int size) {
            // Returns an array of nulls of the requested size.
            return new GeneralConfiguration[size];
        }
    };
    //endregion Parcelable
}
