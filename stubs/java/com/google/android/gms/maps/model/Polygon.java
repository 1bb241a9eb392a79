// Stand-in for com.google.android.gms.maps.model.Polygon of the Google Maps SDK (play-services-maps), which is not on the class path.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A polygon on the map. It stays in the map's polygon list until remove() is called.
 */
public final class Polygon {

    private final Collection<Polygon> owner;
    private final Runnable onChange;
    private final PolygonOptions options;

    public Polygon(PolygonOptions options, Collection<Polygon> owner, Runnable onChange) {
        this.options = options;
        this.owner = owner;
        this.onChange = onChange;
    }

    public void remove() {
        owner.remove(this);
        onChange.run();
    }

    /**
     * True while the polygon is on the map, that is until it is removed.
     */
    public boolean isVisible() {
        return owner.contains(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    public List<List<LatLng>> getHoles() {
        return options.getHoles();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public int getFillColor() {
        return options.getFillColor();
    }
}
