package com.zenvetia.jni;

/**
 * Static binding to the native image preprocessing and stroke analysis library, loaded on first
 * use.
 */
public class imagepreprogress {
    static {
        System.loadLibrary("image-preprogress");
    }

    /**
     * convert rgb
     *
     * @param buf        reference buf
     * @param bytes      return buff
     * @param height     size height
     * @param width      size weight
     * @param fromcamera for camera or faceid
     */
    public static native void imageConvert(byte[] buf, int bytes, int height, int width, Boolean fromcamera);
    /**
     * recognition short stroke
     * @param allStroke stroke point
     */

    public static native String RecongAnalyst(short[]allStroke);

}
