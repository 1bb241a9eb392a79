// Stand-in for com.google.android.gms.location.LocationCallback of Google Play services location (play-services-location), replaced because the served one needs Google Play services on a device.
package com.google.android.gms.location;

/**
 * Receives the positions requested with FusedLocationProviderClient.requestLocationUpdates.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
