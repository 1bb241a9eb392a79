package com.zendavio.basebookingapp.tools;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zendavio.basebookingapp.fragments.AbstractMapFragment;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

import java.util.Collection;
import java.util.Collections;

/**
 * Cluster renderer that draws map elements with icons and alpha taken from the current MapFilter.
 * It keeps the selected element out of clusters.
 */
public class MapElementRenderer extends DefaultClusterRenderer<MapElement> {
    /**
     * Every element and cluster marker gets this z-index.
     */
    public static final float MAP_ELEMENT_Z_INDEX = 100.f;
    private AbstractMapFragment abstractMapFragment;
    private MapFilter mapFilter;
    private boolean showKeyManagerMarker = false;
    private final boolean paintClusterMarker;
    /**
     * Read once at construction. Cluster alpha is only set when the map shows free-floating
     * elements only.
     */
    private final boolean freeFloatingOnly;

    private boolean showSpecialEVIcon = false;


    public MapElementRenderer(AbstractMapFragment mapFragment, final GoogleMap map, final ClusterManager<MapElement> clusterManager, MapFilter pMapFilter) {

        super(mapFragment.getParent(), map, clusterManager);
        this.freeFloatingOnly = mapFragment.isFreeFloatingOnly();
        this.abstractMapFragment = mapFragment;
        this.mapFilter = pMapFilter;

        // flag to show key manager in additional area on map
        Reservation reservation = abstractMapFragment.getReservation();
        // A missing reservation or device capabilities throws here and leaves showKeyManagerMarker
        // false.
        try {
            DeviceType dt = reservation.getDeviceCapabilities().getDeviceType();
            if(dt == DeviceType.Keymanager) {
                showKeyManagerMarker = true;
            }
        } catch (Exception e) {
        }
        // flag if cluster marker should be filled with color
        paintClusterMarker = abstractMapFragment.getRuntimeConfiguration().getMapConfiguration().getPaintClusterMarker();

        // Mixed fleets get a separate icon for electric items.
        this.showSpecialEVIcon = abstractMapFragment.getProviderConfiguration().isMixedFleet();
    }


    /**
     * Returns the alpha value for a cluster that is shown on map: 1.f if at least one element matches the filter, otherwise 0.5f.
     */
    public static float getAlphaForMapElementCluster(Collection<MapElement> clusterItemCollection, MapFilter mapFilter) {
        // if at least one cluster item match map filter return maximum alpha
        if (mapElementClusterMatchesMapFilter(clusterItemCollection, mapFilter)) {
            // 1f for full visibility. Clusters with no matching element are drawn at half alpha.
            return 1f;
        }
        // otherwise we will mark it as inactive (grey)
        return 0.5f;
    }

    /**
     * Returns the alpha value respecting the current MapFilter. The method will return 1.f only if
     * mapElement matches the mapFilter, otherwise 0.5f.
     *
     * @param mapElement mapElement that will be checked
     * @param mapFilter  MapFilter to match
     * @return Alpha
     */
    public static float getAlphaForMapElement(MapElement mapElement, MapFilter mapFilter) {
        if (mapElementMatchesMapFilter(mapElement, mapFilter)) {
            return 1f;
        }
        return 0.5f;
    }

    /**
     * Returns true if at least one clusterItem matches filter. Otherwise, false will be returned.
     */
    private static boolean mapElementClusterMatchesMapFilter(Collection<MapElement> clusterItemCollection, MapFilter mapFilter) {
        for (MapElement mapElement : clusterItemCollection) {
            if (mapElementMatchesMapFilter(mapElement, mapFilter)) {
                return true;
            }
        }
        return false;
    }

    public static boolean mapElementMatchesMapFilter(MapElement mapElement, MapFilter mapFilter) {

        // Fuel level and drive type are checked only for items. Every element, locations included,
        // must share no category with the hidden set.
        if (mapElement.getType() == MapElementType.Item) {

            // fuel level filter
            if (!Tools.doesItemMapElementMatchFuelLevelFilter(mapElement, mapFilter)) {
                return false;
            }

            // Electric items need showEVs, all other items need showCombustors.
            if (mapElement.getRepresentativeItem().getElectric()) { // E
                if (!mapFilter.isShowEVs()) {
                    return false; // its an electric item but EV shall not be displayed
                }
            }
            else { // not electric
                if (!mapFilter.isShowCombustors()) {
                    return false;
                }
            }
        }

        // category filter
        return Collections.disjoint(mapFilter.getHiddenCategories(), mapElement.getCategories());
    }

    /**
     * Only replaces the filter. Markers pick it up the next time they are rendered.
     */
    public void setMapFilter(MapFilter mapFilter) {
        abstractMapFragment.log("setMapFilter");
        this.mapFilter = mapFilter;
    }

    @Override
    protected void onBeforeClusterItemRendered(MapElement item, MarkerOptions markerOptions) {

        try {
            // With no fragment attached, the marker keeps default options.
            if(abstractMapFragment == null || abstractMapFragment.isDetached()) {
               return;
            }

            // Selection changes only the icon. Alpha depends on the filter alone.
            boolean selected = item.equals(abstractMapFragment.getSelectedClusterItem());
            markerOptions.zIndex(MAP_ELEMENT_Z_INDEX);
            markerOptions.icon(Tools.getDescriptorForMapElement(item, mapFilter, selected, showKeyManagerMarker, showSpecialEVIcon));

            // Only items are dimmed, while locations always stay at full alpha.
            if (item.getType() == MapElementType.Item) {
                markerOptions.alpha(getAlphaForMapElement(item, mapFilter));
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    @Override
    protected void onBeforeClusterRendered(final Cluster<MapElement> cluster, MarkerOptions markerOptions) {

        try {
            markerOptions.zIndex(MAP_ELEMENT_Z_INDEX);

            if (freeFloatingOnly) {
                markerOptions.alpha(getAlphaForMapElementCluster(cluster.getItems(), mapFilter));
            }

            markerOptions.icon(Tools.getDescriptorForCluster(cluster, abstractMapFragment));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * @return false if the selected item is contained or the camera is at max. zoom level, otherwise true for more than one element
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster<MapElement> cluster) {
        // make sure tapped item will always render by itself
        ClusterItem tappedItem = abstractMapFragment.getSelectedClusterItem();
        // The tapped element must stay visible on its own, so no cluster containing it is drawn as
        // a cluster.
        boolean tappedItemContained = tappedItem != null && cluster.getItems().contains(tappedItem);
        if (tappedItemContained) {
            return false;
        }

        // don't cluster items if they are at max. zoom level
        try {

            // Exact match against the max zoom level. If the camera position cannot be read, the
            // decision falls through to the size check.
            if(abstractMapFragment.getLastCameraPosition().zoom == abstractMapFragment.getMaxZoomLevel()) {
                return false;
            }
        } catch (Exception e) {

        }

        // A single element is never drawn as a cluster.
        return cluster.getSize() > 1;
    }

}
