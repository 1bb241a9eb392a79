package com.zendavio.basebookingapp.map;

import static org.junit.Assert.assertNotNull;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.testsupport.AppRunner;
import com.zendavio.testsupport.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Shared start of the map tests: the seeded user "anna" (one customer, one driver) has a saved login,
 * the app starts, its login screen logs her in against the stand-in server and opens the main screen, whose
 * map loads the seeded vehicles and stations.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestBase {

    protected final AppRunner app = new AppRunner();
    protected MainActivity main;
    protected MapFragment map;

    @Before
    public void loginAndOpenMap() {
        Stubs.ensureStarted();
        Stubs.reset();
        AppRunner.saveLogin("anna", "anna123");
        app.start(StartActivity.class);
        main = (MainActivity) app.current();
        map = (MapFragment) main.getFragmentManager().findFragmentByTag("Map");
        assertNotNull(map);
    }

    @After
    public void leaveApp() {
        Stubs.leaveApp();
    }

    /**
     * Taps the element's marker on the map stand-in; while the element is inside a cluster, the
     * cluster's marker is tapped first (the map zooms in to it). The marker is looked up by the element's id, since
     * the map's timed reload (every 40 s) replaces the element objects.
     */
    protected void tap(MapElement element) {
        for (int i = 0; i < 5 && markerOf(element) == null; i++) {
            for (Marker marker : map.getMapElementClusterManager().getClusterMarkerCollection().getMarkers()) {
                Cluster<MapElement> cluster = map.getMapElementRenderer().getCluster(marker);
                if (cluster != null && cluster.getItems().contains(element)) {
                    map.getGoogleMap().performMarkerClick(marker);
                    app.settle();
                    break;
                }
            }
        }
        map.getGoogleMap().performMarkerClick(markerOf(element));
        app.settle();
    }

    private Marker markerOf(MapElement element) {
        for (Marker marker : map.getMapElementClusterManager().getMarkerCollection().getMarkers()) {
            if (element.equals(map.getMapElementRenderer().getClusterItem(marker))) {
                return marker;
            }
        }
        return null;
    }

    protected MapElement element(MapElementType type, String name) {
        for (MapElement element : map.getMapElements(type)) {
            if (name.equals(element.getName())) {
                return element;
            }
        }
        throw new AssertionError("no " + type + " " + name + " on the map");
    }
}
