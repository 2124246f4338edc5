package com.telrinia.ezbio.android.sdk.utils;

/**
 * A decoded image as ARGB pixels, row by row, as JJ2000Decoder returns it.
 */
public class Bitmap
{
    private final int[] pixels;
    private final int width;
    private final int height;

    public Bitmap(final int[] pixels, final int width, final int height)
    {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPixels()
    {
        return pixels;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
