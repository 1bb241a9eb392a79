// Stand-in for com.google.android.gms.maps.Projection of the Google Maps SDK (play-services-maps), which is not on the class path.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between positions and view pixels for one camera position, view size and padding, in
 * the Web Mercator projection: at zoom z the world is 256 * density * 2^z pixels wide. The camera
 * target is shown at the centre of the padded area.
 */
public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final int[] padding;
    private final float density;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new Point(0, 0));
        LatLng southEast = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, northWest.longitude),
                new LatLng(northWest.latitude, southEast.longitude)));
    }

    public Point toScreenLocation(LatLng position) {
        double size = worldSize(camera.zoom, density);
        double x = worldX(position, size) - worldX(camera.target, size) + centerX();
        double y = worldY(position, size) - worldY(camera.target, size) + centerY();
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize(camera.zoom, density);
        double x = worldX(camera.target, size) + point.x - centerX();
        double y = worldY(camera.target, size) + point.y - centerY();
        return fromWorld(x, y, size);
    }

    private double centerX() {
        return (padding[0] + width - padding[2]) / 2.0;
    }

    private double centerY() {
        return (padding[1] + height - padding[3]) / 2.0;
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static double worldX(LatLng position, double size) {
        return (position.longitude + 180.0) / 360.0 * size;
    }

    static double worldY(LatLng position, double size) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(position.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    static LatLng fromWorld(double x, double y, double size) {
        double n = Math.PI - 2 * Math.PI * y / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / size * 360.0 - 180.0);
    }
}
