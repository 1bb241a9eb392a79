/*
 * Checks the map settings and the map layers. A layer switched on for new reservations loads by
 * itself, and one switched off does not. Picking the hybrid type changes both the map and the
 * cached layout, and tapping a layer row by its name loads that layer. Layers load off the main
 * thread, so the test polls with waitUntil instead of relying on settle alone.
 */
package com.zendavio.basebookingapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.android.gms.maps.GoogleMap;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.MapMode;
import com.zendavio.basebookingapp.tools.CacheAdapter;

import org.junit.Test;

public class MapSettingsAndLayersTest extends MapTestBase {

    @Test
    public void mapTypeAndASwitchedOnLayerWithItsGeoJsonFromTheStandIn() {
        // layers.json: "charging" (1) is on in a new reservation, "parking" (2) is not; layers load on a worker thread
        app.waitUntil(() -> map.getLayerClusterManagerMap().get(1) != null && markers(1) > 0, 10000);
        // A layer that is off has no manager in the map, so null shows it was not loaded.
        assertNull(map.getLayerClusterManagerMap().get(2));

        FloatingSearchView search = main.findViewById(R.id.map_floating_search_view);
        search.getCurrentMenuItems().get(1).invoke();
        main.findViewById(R.id.map_settings_radio_button_hybrid).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getGoogleMap().getMapType());
        // The hybrid choice must reach both the Google map and the map layout stored in the cache.
        assertEquals(MapMode.Hybrid, CacheAdapter.getMapLayout(main).getMapMode());

        ViewGroup layers = main.findViewById(R.id.map_settings_layout_layers_list);
        for (int i = 0; i < layers.getChildCount(); i++) {
            // Each row whose text is exactly Parking gets clicked; the rows are read as TextViews.
            if ("Parking".equals(((TextView) layers.getChildAt(i)).getText().toString())) {
                layers.getChildAt(i).performClick();
            }
        }
        // Only the manager's existence is awaited, so the markers are counted once afterwards.
        app.waitUntil(() -> map.getLayerClusterManagerMap().get(2) != null, 10000);
        assertTrue(markers(2) > 0);
    }

    /**
     * Adds up one layer's single and cluster markers. It throws a NullPointerException when the
     * layer has no manager, which is why callers wait for the manager first.
     */
    private int markers(int layerId) {
        return map.getLayerClusterManagerMap().get(layerId).getMarkerCollection().getMarkers().size()
                + map.getLayerClusterManagerMap().get(layerId).getClusterMarkerCollection().getMarkers().size();
    }
}
