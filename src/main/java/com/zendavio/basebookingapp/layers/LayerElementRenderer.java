/*
 * Draws the markers of one layer on a Google map through the clustering library: single elements
 * get the layer's normal or selected icon, and clusters get either the layer's cluster drawable or
 * a bitmap built from its colours, optionally showing the item count. It reads the selected item,
 * last camera position and maximum zoom from the owning map fragment, so selection and zoom decide
 * how items are grouped and drawn whenever clusters are rendered.
 */
package com.zendavio.basebookingapp.layers;

import android.content.res.Resources;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zendavio.basebookingapp.fragments.AbstractMapFragment;
import com.zendavio.basebookingapp.tools.Tools;

public class LayerElementRenderer extends DefaultClusterRenderer<LayerElement> {

    private AbstractMapFragment abstractMapFragment;
    private Layer layer;

    public LayerElementRenderer(AbstractMapFragment abstractMapFragment, GoogleMap map, Layer layer, ClusterManager<LayerElement> clusterManager) {
        super(abstractMapFragment.getParent(), map, clusterManager);
        this.abstractMapFragment = abstractMapFragment;
        this.layer = layer;
    }

    @Override
    protected void onBeforeClusterItemRendered(LayerElement layerElement, MarkerOptions markerOptions) {
        try {
            // Selection is decided by LayerElement.equals against the fragment's selected cluster
            // item.
            boolean selected = layerElement.equals(abstractMapFragment.getSelectedClusterItem());
            // Both icon names must be set, otherwise the library's default marker is kept; an
            // exception while resolving the icon is printed and also leaves the default.
            if (layer.getIconName() != null && layer.getIconSelectedName() != null) {
                markerOptions.icon(getBitmapDescriptorForLayerElement(selected, abstractMapFragment.getResources()));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    public BitmapDescriptor getBitmapDescriptorForLayerElement(boolean isChecked, Resources resources){
        if (isChecked) {
            return BitmapDescriptorFactory.fromResource(layer.getIconSelectedDrawableId(abstractMapFragment.getParent()));
        }else{
            return BitmapDescriptorFactory.fromResource(layer.getIconDrawableId(abstractMapFragment.getParent()));
        }

    }


    @Override
    protected void onBeforeClusterRendered(Cluster<LayerElement> cluster, MarkerOptions markerOptions) {
        // With a cluster icon name the drawable is looked up by name; when the size is shown, the
        // count, e.g. 12, is drawn onto it in the layer's text colour.
        if(layer.getClusterIconName() != null){
            int drawable = abstractMapFragment.getResources().getIdentifier(layer.getClusterIconName(), "drawable", abstractMapFragment.getParent().getPackageName());
            if(layer.isShowClusterMarkerSize()){
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(abstractMapFragment.getParent(), drawable, Color.parseColor(layer.getClusterMarkerTextColor()), cluster.getSize()+"")));
            }else{
                markerOptions.icon(BitmapDescriptorFactory.fromResource(drawable));
            }
        }else {
            // Without a cluster icon the bitmap is built from the layer's colours and marker size,
            // carrying the count as text only when showClusterMarkerSize is set and an empty
            // string otherwise.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                    Tools.drawTextToBitmap(
                            abstractMapFragment.getParent(),
                            layer.getClusterMarkerTextColor(),
                            layer.getClusterMarkerInnerColor(),
                            layer.getClusterMarkerOuterColor(),
                            layer.getClusterMarkerSize(),
                            layer.isShowClusterMarkerSize() ? cluster.getSize() + "" : ""
                    )
            ));
        }
    }

    /**
     * Three rules in order: a cluster holding the selected item is split so that item shows as its
     * own marker; at the maximum zoom level nothing is clustered; otherwise any group of two or
     * more items is a cluster. E.g. a group of 5 with none selected, below maximum zoom, draws as
     * one cluster marker.
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster<LayerElement> cluster) {
        ClusterItem selectedItem = abstractMapFragment.getSelectedClusterItem();
        if(selectedItem != null && cluster.getItems().contains(selectedItem)){
            return false;
        }

        if(abstractMapFragment.getLastCameraPosition()!=null && abstractMapFragment.getLastCameraPosition().zoom == abstractMapFragment.getMaxZoomLevel()){
            return false;
        }

        return cluster.getSize() > 1;
    }
}
