/*
 * Pairs a layer with the elements parsed from its data.
 */
package com.zendavio.basebookingapp.layers;

import java.util.ArrayList;

public class LayerData {

    private Layer layer;
    private ArrayList<LayerElement> layerElements;

    public LayerData(Layer layer, ArrayList<LayerElement> layerElements) {
        this.layer = layer;
        this.layerElements = layerElements;
    }

    /**
     * Leaves both fields null; equals and hashCode handle a null layer.
     */
    public LayerData() {
    }

    public ArrayList<LayerElement> getLayerElements() {
        return layerElements;
    }

    public Layer getLayer() {
        return layer;
    }

    /**
     * Equality and hash use the layer alone, so two results for layers with the same id are equal
     * even when their element lists differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        LayerData layerData = (LayerData) obj;

        return !(layer != null ? !layer.equals(layerData.layer) : layerData.layer != null);

    }

    @Override
    public int hashCode() {
        return layer != null ? layer.hashCode() : 0;
    }
}
