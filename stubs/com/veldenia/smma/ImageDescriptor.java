/*
 * Stand-in for the SMMA recognition engine's ImageDescriptor (native library libsmma, which no
 * registry serves). Describes the frames fed to the engine: rows (height), columns (width) and
 * the image type (7 = NV21, any other value = packed pixels of data.length / (rows * cols) bytes).
 */
package com.veldenia.smma;

public class ImageDescriptor extends DataDescriptor {
    public static final int IMAGE_TYPE_NV21 = 7;

    final int rows;
    final int cols;
    final int rotation;
    final boolean mirrored;
    final int imageType;
    long timestampMS;

    public ImageDescriptor() {
        this(0, 0, 0, false, 0);
    }

    public ImageDescriptor(int rows, int cols, int rotation, boolean mirrored, int imageType) {
        this.rows = rows;
        this.cols = cols;
        this.rotation = rotation;
        this.mirrored = mirrored;
        this.imageType = imageType;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public long getTimestampMS() {
        return timestampMS;
    }
}
