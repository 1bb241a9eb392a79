// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps SDK (play-services-maps), which is not on the class path.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds moves without checking that the SDK is initialized, unlike the Maps SDK, whose factory
 * throws when no map is ready and MapsInitializer was never called.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, current.zoom);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, zoom);
            }
        });
    }

    /**
     * Fits the bounds into the map's padded area less padding on each side. The map must have
     * been laid out.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("Map size can't be 0. The map view has not been laid out yet.");
                }
                return fit(bounds, width - 2 * padding, height - 2 * padding, density);
            }
        });
    }

    /**
     * Fits the bounds into a width x height area less padding on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
                return fit(bounds, width - 2 * padding, height - 2 * padding, density);
            }
        });
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, float density) {
        double size = Projection.worldSize(0, density);
        double west = Projection.worldX(bounds.southwest, size);
        double east = Projection.worldX(bounds.northeast, size);
        double north = Projection.worldY(bounds.northeast, size);
        double south = Projection.worldY(bounds.southwest, size);
        LatLng center = Projection.fromWorld((west + east) / 2, (north + south) / 2, size);
        // Bounds crossing the 180th meridian (west east of east) are not wrapped as the Maps SDK
        // does; the width goes nonpositive and zoom hits MAX_ZOOM.
        double scale = Math.min(Math.max(width, 1) / Math.max(east - west, 1e-9),
                Math.max(height, 1) / Math.max(south - north, 1e-9));
        float zoom = (float) (Math.log(scale) / Math.log(2));
        return new CameraPosition(center, Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom)));
    }
}
