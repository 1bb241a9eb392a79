// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps SDK (play-services-maps), which is not on the class path.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on the map. It stays in the map's marker list until remove() is called; each change
 * asks the map to redraw. Markers are equal only to themselves.
 */
public final class Marker {

    private final Collection<Marker> owner;
    private final Runnable onChange;
    private final LatLng position;
    private final float zIndex;
    private BitmapDescriptor icon;
    private float alpha;

    public Marker(MarkerOptions options, Collection<Marker> owner, Runnable onChange) {
        this.owner = owner;
        this.onChange = onChange;
        this.position = options.getPosition();
        this.zIndex = options.getZIndex();
        this.icon = options.getIcon();
        this.alpha = options.getAlpha();
    }

    public void remove() {
        owner.remove(this);
        onChange.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        onChange.run();
    }

    public float getAlpha() {
        return alpha;
    }

    public float getZIndex() {
        return zIndex;
    }
}
