package ixrerex.nv.core;

/**
 * One camera picture as FrameCacheWriter takes it: the pixel data and its size.
 */
public class CameraFrame {

    public final byte[] data;
    public final int width;
    public final int height;

    public CameraFrame(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
