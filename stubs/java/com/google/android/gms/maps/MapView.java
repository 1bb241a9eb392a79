// Stand-in for com.google.android.gms.maps.MapView of the Google Maps SDK (play-services-maps), which is not on the class path.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.util.List;

/**
 * A view showing one GoogleMap: a plain background in a colour per map type, the polygons and the
 * markers (their images, or a red dot when they have none). No tiles are loaded. A tap is handed to
 * the marker under it, or else to the map as a map click. The camera is kept in the saved state.
 */
public class MapView extends FrameLayout {

    private static final String STATE_LATITUDE = "MapView.camera.latitude";
    private static final String STATE_LONGITUDE = "MapView.camera.longitude";
    private static final String STATE_ZOOM = "MapView.camera.zoom";

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            LatLng target = new LatLng(savedInstanceState.getDouble(STATE_LATITUDE), savedInstanceState.getDouble(STATE_LONGITUDE));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, savedInstanceState.getFloat(STATE_ZOOM)));
        }
    }

    /**
     * Calls back on the main thread once the caller's current work is done.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * Empty in this stub, as are onPause, onDestroy and onLowMemory below, unlike the SDK MapView,
     * where these lifecycle calls must be forwarded and they start, stop and release the map's
     * rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(STATE_LATITUDE, camera.target.latitude);
        outState.putDouble(STATE_LONGITUDE, camera.target.longitude);
        outState.putFloat(STATE_ZOOM, camera.zoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps act here: a drag is consumed but moves nothing, unlike the SDK MapView, which
        // pans, zooms, rotates and tilts the camera on gestures.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    Marker marker = map.findMarkerAt(event.getX(), event.getY());
                    if (marker != null) {
                        map.performMarkerClick(marker);
                    } else {
                        Point point = new Point((int) event.getX(), (int) event.getY());
                        map.performMapClick(map.getProjection().fromScreenLocation(point));
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                canvas.drawColor(Color.rgb(46, 74, 52));
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                canvas.drawColor(Color.rgb(70, 84, 70));
                break;
            default:
                canvas.drawColor(Color.rgb(232, 234, 226));
        }
        Projection projection = map.getProjection();
        for (Polygon polygon : map.getPolygons()) {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            addRing(path, polygon.getPoints(), projection);
            for (List<LatLng> hole : polygon.getHoles()) {
                addRing(path, hole, projection);
            }
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(polygon.getStrokeWidth());
            paint.setColor(polygon.getStrokeColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markersInDrawingOrder()) {
            Point point = projection.toScreenLocation(marker.getPosition());
            Bitmap image = marker.getIcon() == null ? null : marker.getIcon().toBitmap(getContext());
            paint.setColor(Color.RED);
            paint.setAlpha(Math.round(marker.getAlpha() * 255));
            if (image != null) {
                canvas.drawBitmap(image, point.x - image.getWidth() / 2f, point.y - image.getHeight(), paint);
            } else {
                canvas.drawCircle(point.x, point.y, 8 * getResources().getDisplayMetrics().density, paint);
            }
        }
    }

    private static void addRing(Path path, List<LatLng> ring, Projection projection) {
        for (int i = 0; i < ring.size(); i++) {
            Point point = projection.toScreenLocation(ring.get(i));
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        path.close();
    }
}
