/*
 * Describes one map layer: where its data is fetched, how its markers and clusters look and
 * whether it starts active in the drive and new-reservation views. Identity is the numeric id
 * alone, and equals and hashCode both use it, so layers with the same id compare equal whatever
 * their other settings. Icon names are turned into drawable ids at run time through
 * getDrawableIdentifierForName.
 */
package com.zendavio.basebookingapp.layers;

import android.content.Context;

public class Layer {

    private int id;
    private String titleName;
    private String url;
    private String imagePlaceholderName;
    private String iconName;
    private String iconSelectedName;
    private String clusterIconName;
    private String clusterMarkerInnerColor;
    private String clusterMarkerOuterColor;
    /**
     * LayerElementRenderer passes this text colour to Color.parseColor, so it must be in a form
     * that accepts, e.g. #FFFFFF.
     */
    private String clusterMarkerTextColor;
    private int clusterMarkerSize;
    private boolean showClusterMarkerSize;
    private boolean defaultActiveInDrive;
    private boolean defaultActiveInNewReservation;

    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }
        if(obj == null || getClass() != obj.getClass()){
            return false;
        }


        Layer that = (Layer) obj;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getId() {
        return id;
    }

    public String getTitleName() {
        return titleName;
    }

    public String getUrl() {
        return url;
    }

    public String getImagePlaceholderName() {
        // A null or empty name falls back to ic_location_dummy, so callers get a non-empty
        // drawable name.
        if(imagePlaceholderName == null || imagePlaceholderName.isEmpty()){
            return "ic_location_dummy";
        }else {
            return imagePlaceholderName;
        }
    }

    public String getIconName() {
        return iconName;
    }

    public String getClusterIconName() {
        return clusterIconName;
    }

    public String getClusterMarkerTextColor() {
        return clusterMarkerTextColor;
    }

    public String getClusterMarkerInnerColor() {
        return clusterMarkerInnerColor;
    }

    public String getClusterMarkerOuterColor() {
        return clusterMarkerOuterColor;
    }

    public int getClusterMarkerSize() {
        return clusterMarkerSize;
    }

    public boolean isShowClusterMarkerSize() {
        return showClusterMarkerSize;
    }

    public boolean isDefaultActiveInDrive() {
        return defaultActiveInDrive;
    }

    public boolean isDefaultActiveInNewReservation() {
        return defaultActiveInNewReservation;
    }

    public String getIconSelectedName(){
        return iconSelectedName;
    }

    public int getIconDrawableId(Context context) {
        return getDrawableIdentifierForName(context, iconName);
    }
    public int getIconSelectedDrawableId(Context context) {
        return getDrawableIdentifierForName(context, iconSelectedName);
    }

    /**
     * Resources.getIdentifier looks the name up among drawables in the app's package and returns 0
     * when no drawable has that name.
     */
    private static int getDrawableIdentifierForName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
