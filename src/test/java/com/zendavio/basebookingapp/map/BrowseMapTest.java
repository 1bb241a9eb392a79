/*
 * Checks that the seeded map elements reach the Google map through the element clustering. At
 * least one single or cluster marker must exist. The map's total marker count must equal the
 * element manager's single and cluster markers plus all the layer managers' markers.
 */
package com.zendavio.basebookingapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.Marker;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

import org.junit.Test;

public class BrowseMapTest extends MapTestBase {

    @Test
    public void theSeededVehiclesAndStationsAreDrawnThroughTheClustering() {
        // anna's customer may use the categories 1 and 3: at the stations, and free-floating ones as items
        assertFalse(map.getMapElements(MapElementType.Location).isEmpty());
        int markers = 0;
        for (Marker marker : map.getMapElementClusterManager().getMarkerCollection().getMarkers()) {
            markers++;
        }
        for (Marker marker : map.getMapElementClusterManager().getClusterMarkerCollection().getMarkers()) {
            markers++;
        }
        assertTrue(markers > 0);
        // Taking the layer markers away from all markers on the map must leave exactly the element
        // manager's markers, so no element marker is drawn outside the clustering.
        assertEquals(map.getMapElementClusterManager().getMarkerCollection().getMarkers().size()
                + map.getMapElementClusterManager().getClusterMarkerCollection().getMarkers().size(),
                map.getGoogleMap().getMarkers().size() - layerMarkers());
    }

    /**
     * Sums the single and cluster markers over every layer manager in the map; with no layers
     * loaded it returns 0.
     */
    private int layerMarkers() {
        int n = 0;
        for (int i = 0; i < map.getLayerClusterManagerMap().size(); i++) {
            n += map.getLayerClusterManagerMap().valueAt(i).getMarkerCollection().getMarkers().size()
                    + map.getLayerClusterManagerMap().valueAt(i).getClusterMarkerCollection().getMarkers().size();
        }
        return n;
    }
}
