/*
 * Holds one point of interest from a layer's data as an item for map marker clustering, exposing
 * the name and description as the marker title and snippet.
 */
package com.zendavio.basebookingapp.layers;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class LayerElement implements ClusterItem{

    /**
     * Only the id of the owning layer is kept, not the Layer itself.
     */
    private int layerId;
    private String name;
    private String description;
    private LatLng position;
    private String imageUrl;
    private String website;

    public LayerElement(int layerId, String name, String description, LatLng position, String imageUrl, String website) {
        this.layerId = layerId;
        this.name = name;
        this.description = description;
        this.position = position;
        this.imageUrl = imageUrl;
        this.website = website;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getLayerId() {
        return layerId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Two elements are equal when layer id, name, description and position all match; image URL
     * and website are ignored. LayerElementRenderer relies on this to recognise the selected item.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null || getClass() != obj.getClass()) return false;
        LayerElement that = (LayerElement) obj;

        if(layerId != that.layerId) return false;
        if(name != null ? !name.equals(that.name) : that.name != null) return false;
        if(description != null ? !description.equals(that.description) : that.description != null) return false;
        return !(position != null ? !position.equals(that.position) : that.position != null);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual multiply-by-31 scheme so equal
        // elements get equal hashes; a null field counts as 0.
        int result = layerId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (position != null ? position.hashCode() : 0);
        return result;
    }
    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSnippet() {
        return description;
    }

    public String getWebsite() {
        return website;
    }
}
