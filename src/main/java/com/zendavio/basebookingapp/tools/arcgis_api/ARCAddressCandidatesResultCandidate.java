package com.zendavio.basebookingapp.tools.arcgis_api;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * One address candidate: its point (x = longitude, y = latitude) and the extent to show it in.
 */
public class ARCAddressCandidatesResultCandidate {
    private Point location;
    private Extent extent;

    public Point getLocation() {
        return location;
    }

    public Extent getExtent() {
        return extent;
    }

    public static class Point {
        private double x;
        private double y;

        public LatLng toLatLng() {
            return new LatLng(y, x);
        }
    }

    public static class Extent {
        private double xmin, ymin, xmax, ymax;

        /**
         * An extent that covers an area (not a missing one or a single point).
         */
        public boolean isReal() {
            return xmax > xmin && ymax > ymin;
        }

        public LatLngBounds toLatLngBounds() {
            return new LatLngBounds(new LatLng(ymin, xmin), new LatLng(ymax, xmax));
        }
    }
}
