// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK (play-services-maps), which is not on the class path.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
 */
public final class CameraUpdate {

    interface Move {
        /**
         * @param width  width of the padded map area in pixels
         * @param height height of the padded map area in pixels
         */
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
