// Stand-in for com.google.android.gms.location.LocationListener of Google Play services location (play-services-location), replaced because the served one needs Google Play services on a device.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
