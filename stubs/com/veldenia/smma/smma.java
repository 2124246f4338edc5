/*
 * Stand-in for "smma", the module class of the SMMA recognition engine (a SWIG proxy of the native
 * library libsmma, which no registry serves). It loads no native code: init only marks the module
 * ready. It holds no licence, so its expiry date is in the past (the epoch) and isSmmaExpired()
 * is true, always: EzBioSDK refuses to initialise on it, as its code says.
 * It also reads the BMP images that AndroidBmpUtil writes and writes the BMP session logs.
 */
package com.veldenia.smma;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class smma {
    /** No licence: the expiry date is the epoch. */
    static final long EXPIRATION_MS = 0L;
    static final String VERSION = "0.0.0-standin";
    static final String[] MODES = {"none", "voice", "face", "face+voice"};
    static final String[] SECURITY_LEVELS = {"lowest", "low", "medium", "high", "highest"};
    static final String[] COMBINATION_METHODS = {"or", "and"};

    public static boolean isInitialized = false;

    public static void init(Context context) {
        isInitialized = true;
    }

    /** The library path is not loaded: there is no native library. */
    public static void init(Context context, String libraryPath) {
        init(context);
    }

    public static String getSmmaVersion() {
        return VERSION;
    }

    public static String getSmmamVersion() {
        return VERSION;
    }

    public static long getSmmaExpiration() {
        return EXPIRATION_MS;
    }

    public static boolean isSmmaExpired() {
        return System.currentTimeMillis() > getSmmaExpiration();
    }

    public static String modeToString(int mode) {
        return toString(MODES, mode);
    }

    public static int modeFromString(String mode) {
        return fromString(MODES, mode);
    }

    public static String securityLevelToString(int level) {
        return toString(SECURITY_LEVELS, level);
    }

    public static int securityLevelFromString(String level) {
        return fromString(SECURITY_LEVELS, level);
    }

    public static String combinationMethodToString(int method) {
        return toString(COMBINATION_METHODS, method);
    }

    public static int combinationMethodFromString(String method) {
        return fromString(COMBINATION_METHODS, method);
    }

    private static String toString(String[] names, int value) {
        if (value < 0 || value >= names.length) {
            throw new IllegalArgumentException("Unknown value " + value);
        }
        return names[value];
    }

    private static int fromString(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown value " + name);
    }

    /**
     * Reads an uncompressed 24- or 32-bit BMP file. The image comes as rows * cols pixels of
     * 3 bytes (B, G, R), top row first, stamped with the file's modification time.
     */
    public static ImageContainer readImage(String path) {
        try {
            File file = new File(path);
            ByteBuffer bmp = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int offset = bmp.getInt(10);
            int width = bmp.getInt(18);
            int height = bmp.getInt(22);
            int bits = bmp.getShort(28);
            if (bmp.get(0) != 'B' || bmp.get(1) != 'M' || bmp.getInt(30) != 0 || (bits != 24 && bits != 32)) {
                throw new IOException("Not an uncompressed 24 or 32 bit BMP: " + path);
            }
            boolean bottomUp = height > 0;
            int rows = Math.abs(height);
            int bytesPerPixel = bits / 8;
            int stride = (width * bytesPerPixel + 3) & ~3;
            byte[] data = new byte[rows * width * 3];
            for (int y = 0; y < rows; y++) {
                int source = offset + (bottomUp ? rows - 1 - y : y) * stride;
                for (int x = 0; x < width; x++) {
                    int s = source + x * bytesPerPixel, t = (y * width + x) * 3;
                    data[t] = bmp.get(s);
                    data[t + 1] = bmp.get(s + 1);
                    data[t + 2] = bmp.get(s + 2);
                }
            }
            ImageDescriptor descriptor = new ImageDescriptor(rows, width, 0, false, 0);
            descriptor.timestampMS = file.lastModified();
            return new ImageContainer(descriptor, data);
        } catch (IOException | IndexOutOfBoundsException e) {
            throw new RuntimeException("Cannot read image " + path, e);
        }
    }

    /** A frame as a 24-bit bottom-up BMP: NV21 frames are converted to RGB. */
    static byte[] toBmp(byte[] data, ImageDescriptor d) {
        int rows = d.getRows(), cols = d.getCols();
        int stride = (cols * 3 + 3) & ~3;
        ByteBuffer bmp = ByteBuffer.allocate(54 + stride * rows).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
        bmp.putInt(40).putInt(cols).putInt(rows).putShort((short) 1).putShort((short) 24);
        bmp.putInt(0).putInt(stride * rows).putInt(0).putInt(0).putInt(0).putInt(0);
        int bytesPerPixel = d.imageType == ImageDescriptor.IMAGE_TYPE_NV21 ? 0 : data.length / (rows * cols);
        for (int y = rows - 1; y >= 0; y--) {
            int start = bmp.position();
            for (int x = 0; x < cols; x++) {
                int bgr = bytesPerPixel == 0 ? nv21ToBgr(data, rows, cols, x, y) : packedToBgr(data, bytesPerPixel, (y * cols + x) * bytesPerPixel);
                bmp.put((byte) bgr).put((byte) (bgr >> 8)).put((byte) (bgr >> 16));
            }
            bmp.position(start + stride);
        }
        return bmp.array();
    }

    private static int packedToBgr(byte[] data, int bytesPerPixel, int p) {
        if (bytesPerPixel < 3) {
            int g = data[p] & 0xff;
            return g << 16 | g << 8 | g;
        }
        return (data[p + 2] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | (data[p] & 0xff);
    }

    private static int nv21ToBgr(byte[] data, int rows, int cols, int x, int y) {
        int luma = data[y * cols + x] & 0xff;
        int chroma = rows * cols + (y / 2) * cols + (x & ~1);
        int v = chroma + 1 < data.length ? (data[chroma] & 0xff) - 128 : 0;
        int u = chroma + 1 < data.length ? (data[chroma + 1] & 0xff) - 128 : 0;
        int r = clamp(luma + 1.402 * v), g = clamp(luma - 0.344 * u - 0.714 * v), b = clamp(luma + 1.772 * u);
        return r << 16 | g << 8 | b;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
