// Stand-in for com.google.android.gms.location.LocationSettingsStatusCodes of Google Play services location (play-services-location), replaced because the served one needs Google Play services on a device.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Status codes of a failed settings check (the ApiException's status code).
 */
public final class LocationSettingsStatusCodes {

    /** The user can switch location on; the exception is a ResolvableApiException. */
    public static final int RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED;
    /** The settings cannot be fixed from the app. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
