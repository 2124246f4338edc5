package com.telrinia.ezbio.android.sdk.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

import org.lanvitec.MetadataReader;
import org.lanvitec.DecodedImage;

public final class ImageUtil
{

    /**
     * Decodes image data according to its MIME type (JPEG 2000, WSQ, or any format BitmapFactory supports).
     *
     */

    public static android.graphics.Bitmap decodeImage(final Context context, final String mimeType, final int quality, final InputStream iStream)
            throws IOException, Exception
    {

        if (mimeType.equalsIgnoreCase("image/jp2")
                || mimeType.equalsIgnoreCase("image/jpeg2000"))
        {
            return decodeJpeg2000Stream(iStream, quality, mimeType);
        }
        else
            if (mimeType.equalsIgnoreCase("image/x-wsq"))
            {
                MetadataReader reader = new MetadataReader();
                DecodedImage wsq = reader.readStream(iStream);

                byte[] pixels = wsq.getPixels();
                int[] rgbPixels = new int[pixels.length];
                for (int n = 0; n < pixels.length; n++)
                {
                    rgbPixels[n] = 0xFF000000 | ((pixels[n] & 0xFF) << 16) | ((pixels[n] & 0xFF) << 8) | (pixels[n] & 0xFF);
                }

                android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(rgbPixels, 0, wsq.getWidth(), wsq.getWidth(), wsq.getHeight(),
                        android.graphics.Bitmap.Config.ARGB_8888);
                return image;
            }
            else
            {
                return BitmapFactory.decodeStream(iStream);
            }

    }

    private static android.graphics.Bitmap decodeJpeg2000Stream(final InputStream encodedData, final int quality, final String mimeType) throws IOException
    {

        if ("image/jp2".equalsIgnoreCase(mimeType)
                || "image/jpeg2000".equalsIgnoreCase(mimeType))
        {

            Bitmap bitmap = JJ2000Decoder.decode(encodedData);

            android.graphics.Bitmap argbBitmap = toArgbBitmap(bitmap);

            return argbBitmap;
        }
        else
        {
            return BitmapFactory.decodeStream(encodedData);
        }
    }

    private static android.graphics.Bitmap toArgbBitmap(final Bitmap rgbBitmap)
    {
        return android.graphics.Bitmap.createBitmap(rgbBitmap.getPixels(), 0, rgbBitmap.getWidth(), rgbBitmap.getWidth(), rgbBitmap.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
    }

    /**
     * this method is used to lighten Bitmap.
     * <p>
     * Its takes source bitmap and lighten to a new bitmap by the fraction.
     * 
     * @param source
     *            source bitmap.
     * @param fraction
     *            fraction by which to lighten.
     * @return bitmap of lighten image, or null on failure.
     */
    public static android.graphics.Bitmap lightenBitmap(final android.graphics.Bitmap source, final double fraction)
    {
        android.graphics.Bitmap bitmap = null;
        if (source != null)
        {
            try
            {
                int[] pixels = new int[source.getWidth() * source.getHeight()];
                int[] lightenPixels = new int[pixels.length];
                source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

                for (int i = 0; i < pixels.length; i++)
                {
                    lightenPixels[i] = lighten(pixels[i], fraction);
                }
                bitmap = android.graphics.Bitmap.createBitmap(source.getWidth(), source.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                bitmap.setPixels(lightenPixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
            }
            catch (Exception e)
            {
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * this method is used to lighten a color value.
     * <p>
     * Its accepts the color code and fraction of lighten.
     * 
     * @param color
     *            color code.
     * @param fraction
     *            fraction by which to lighten.
     * @return color code.
     */
    public static int lighten(int color, final double fraction)
    {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = lightenChannel(red, fraction);
        green = lightenChannel(green, fraction);
        blue = lightenChannel(blue, fraction);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * this method is used to darken color by the given fraction.
     * <p>
     * Its accepts color code and fraction.
     * 
     * @param color
     *            color code
     * @param fraction
     *            fraction by which to darken.
     * @return color code.
     */
    public static int darken(int color, final double fraction)
    {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = darkenChannel(red, fraction);
        green = darkenChannel(green, fraction);
        blue = darkenChannel(blue, fraction);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    private static int darkenChannel(final int color, final double fraction)
    {
        return (int) Math.max(color - (fraction * color), 0);
    }

    private static int lightenChannel(final int color, final double fraction)
    {
        return (int) Math.min(color + (color * fraction), 255);
    }

}
