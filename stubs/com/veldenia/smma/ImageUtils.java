/*
 * Stand-in for the SMMA recognition engine's ImageUtils (native library libsmma, which no
 * registry serves). Only the gradient that GradientCameraPreview draws.
 */
package com.veldenia.smma;

public class ImageUtils {
    /**
     * A radial gradient from centerColor in the middle to outerColor at the corners, as
     * rows * cols pixels of 4 bytes in R, G, B, A memory order (what Bitmap.copyPixelsFromBuffer
     * reads for ARGB_8888). Colours are ARGB ints.
     */
    public static ImageContainer makeCenterGradientImage(int rows, int cols, int outerColor, int centerColor) {
        byte[] data = new byte[rows * cols * 4];
        double cy = (rows - 1) / 2.0, cx = (cols - 1) / 2.0;
        double maxDistance = Math.max(1.0, Math.hypot(cx, cy));
        int i = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                double t = Math.hypot(x - cx, y - cy) / maxDistance;
                data[i++] = (byte) mix(centerColor >> 16, outerColor >> 16, t);
                data[i++] = (byte) mix(centerColor >> 8, outerColor >> 8, t);
                data[i++] = (byte) mix(centerColor, outerColor, t);
                data[i++] = (byte) mix(centerColor >>> 24, outerColor >>> 24, t);
            }
        }
        return new ImageContainer(new ImageDescriptor(rows, cols, 0, false, 0), data);
    }

    private static int mix(int from, int to, double t) {
        return (int) Math.round((from & 0xff) + ((to & 0xff) - (from & 0xff)) * t);
    }
}
