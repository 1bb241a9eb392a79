// Stand-in for com.google.android.gms.location.LocationSettingsResponse of Google Play services location (play-services-location), replaced because the served one needs Google Play services on a device.
package com.google.android.gms.location;

/**
 * The answer of a successful settings check: at least one location provider is on.
 */
public class LocationSettingsResponse {
}
