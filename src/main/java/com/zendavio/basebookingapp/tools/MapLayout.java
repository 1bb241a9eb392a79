package com.zendavio.basebookingapp.tools;

import com.google.android.gms.maps.GoogleMap;
import com.zendavio.basebookingapp.enums.MapMode;
import com.zendavio.basebookingapp.layers.Layer;

import java.util.ArrayList;

public class MapLayout {

    /**
     * A new layout starts with the Normal map and no traffic.
     */
    private MapMode mapMode = MapMode.Normal;
    private boolean showTraffic = false;
    // hidden layers are stored instead of visible ones
    private ArrayList<Integer> hiddenMapLayers = null;

    public MapLayout(){

    }
    /**
     * A null hiddenMapLayers means no layer choice has been stored yet.
     */
    public MapLayout(MapMode mapMode, boolean showTraffic, ArrayList<Integer> hiddenMapLayers) {
        this.mapMode = mapMode;
        this.showTraffic = showTraffic;
        this.hiddenMapLayers = hiddenMapLayers;
    }

    public MapMode getMapMode() {
        // A null mode is set to Normal here, so callers never get null.
        if (mapMode == null) {
            mapMode = MapMode.Normal;
        }
        return mapMode;
    }

    public void setMapMode(MapMode mapMode) {
        this.mapMode = mapMode;
    }

    public int getGoogleMapType() {
        switch (getMapMode()) {
            case Normal:
                return GoogleMap.MAP_TYPE_NORMAL;
            case Satellite:
                return GoogleMap.MAP_TYPE_SATELLITE;
            case Hybrid:
                return GoogleMap.MAP_TYPE_HYBRID;
            default:
                // -1 is returned for any other mode and is not one of the GoogleMap types.
                return -1;
        }
    }



    /**
     * Filters shown Layers by memory of hiddenLayers. This is the inverse approach.
     */
    public ArrayList<Layer> getVisibleMapLayers(ArrayList<Layer> layers) {
        // Removals happen on a copy while iterating the original, so the passed list stays
        // unchanged.
        ArrayList<Layer> shownLayers = new ArrayList<Layer>(layers);
        // flag if no hidden layer configuration exists yet; then we fall back to the
        // default configuration
        boolean firstUsage = false;
        // The list stays null until a layer choice is stored, so later calls keep showing only
        // the default layers.
        if (hiddenMapLayers == null) {
            firstUsage = true;
        }
        for (Layer layer : layers) {
            if (!firstUsage && hiddenMapLayers.contains(layer.getId())) {
                shownLayers.remove(layer);
            }
            // if layers haven't had hidden layer infos yet, only show layers active by default
            if (firstUsage && !layer.isDefaultActiveInNewReservation()) {
                shownLayers.remove(layer);
            }
        }
        return shownLayers;
    }

    public boolean isShowTraffic() {
        return showTraffic;
    }

    public void setShowTraffic(boolean showTraffic) {
        this.showTraffic = showTraffic;
    }

    /**
     * Stores the complement: ids of all layers not in mapLayersToShow. Layers not in allLayers are
     * never recorded.
     */
    public void setHiddenMapLayers(ArrayList<Layer> mapLayersToShow, ArrayList<Layer> allLayers) {
        hiddenMapLayers = new ArrayList<>();
        for (Layer mapLayer : allLayers) {
            if (!mapLayersToShow.contains(mapLayer)) {
                hiddenMapLayers.add(mapLayer.getId());
            }
        }
    }
}
