// Stand-in for com.google.maps.android.clustering.ClusterManager of android-maps-utils, replaced because the real one needs the real GoogleMap.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the items and groups them on a grid of 100 x 100 world pixels (256 pixels span the world
 * at zoom 0) at the map's current zoom. cluster() groups them at once and hands the groups to the
 * renderer, which draws them as markers. onCameraIdle groups again when the zoom has changed.
 * Marker clicks handed to onMarkerClick reach the item or cluster click listener.
 */
public class ClusterManager<T extends ClusterItem> {

    private static final double GRID_SIZE = 100.0;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /**
     * The markers one renderer has put on the map for items or for clusters.
     */
    public static class MarkerCollection {
        private final Set<Marker> markers = new LinkedHashSet<>();

        public Collection<Marker> getMarkers() {
            return Collections.unmodifiableCollection(new ArrayList<>(markers));
        }

        public void add(Marker marker) {
            markers.add(marker);
        }

        public void clear() {
            markers.clear();
        }
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final MarkerCollection markerCollection = new MarkerCollection();
    private final MarkerCollection clusterMarkerCollection = new MarkerCollection();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private Float clusteredZoom;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.removeMarkers();
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    /**
     * Empties the item set; the markers stay until the next cluster().
     */
    public void clearItems() {
        items.clear();
    }

    public MarkerCollection getMarkerCollection() {
        return markerCollection;
    }

    public MarkerCollection getClusterMarkerCollection() {
        return clusterMarkerCollection;
    }

    public void cluster() {
        float zoom = map.getCameraPosition().zoom;
        clusteredZoom = zoom;
        double worldSize = 256.0 * Math.pow(2, zoom);
        Map<String, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            double x = (position.longitude + 180.0) / 360.0 * worldSize;
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(position.latitude))));
            double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
            String cell = (long) Math.floor(x / GRID_SIZE) + ":" + (long) Math.floor(y / GRID_SIZE);
            List<T> cellItems = cells.get(cell);
            if (cellItems == null) {
                cellItems = new ArrayList<>();
                cells.put(cell, cellItems);
            }
            cellItems.add(item);
        }
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> cellItems : cells.values()) {
            clusters.add(new GridCluster<>(cellItems));
        }
        renderer.onClustersChanged(clusters);
    }

    public void onCameraIdle() {
        if (clusteredZoom == null || clusteredZoom != map.getCameraPosition().zoom) {
            cluster();
        }
    }

    /**
     * @return true if the marker is one of this manager's and a click listener took the click
     */
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
        }
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
        }
        return false;
    }

    private static class GridCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;

        GridCluster(List<T> items) {
            this.items = items;
        }

        @Override
        public LatLng getPosition() {
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            return new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
