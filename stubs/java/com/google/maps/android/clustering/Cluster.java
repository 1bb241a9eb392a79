// Stand-in for com.google.maps.android.clustering.Cluster of android-maps-utils, replaced because the real one needs the real GoogleMap.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * Items that lie close together at the current zoom.
 */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
