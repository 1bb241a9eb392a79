// Stand-in for com.ixrerex.commons.camera.CameraUtils of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.commons.camera;

import android.graphics.Bitmap;

public class CameraUtils {

    /**
     * @param rgb three bytes (red, green, blue) per pixel, row by row
     */
    public static Bitmap rgb2bitmap(byte[] rgb, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | (rgb[3 * i] & 0xff) << 16 | (rgb[3 * i + 1] & 0xff) << 8 | (rgb[3 * i + 2] & 0xff);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
