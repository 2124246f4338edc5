package com.telrinia.ezbio.android.sdk.utils;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Decodes JPEG 2000 images (JP2 files and raw codestreams) with the JJ2000 decoder of jai-imageio.
 * It needs java.awt and javax.imageio, which a JVM has and an Android device does not.
 */
public final class JJ2000Decoder
{
    public static Bitmap decode(final InputStream in) throws IOException
    {
        ImageReader reader = new J2KImageReaderSpi().createReaderInstance();
        try (ImageInputStream iis = new MemoryCacheImageInputStream(in))
        {
            reader.setInput(iis);
            BufferedImage image = reader.read(0);
            int w = image.getWidth();
            int h = image.getHeight();
            return new Bitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h);
        }
        finally
        {
            reader.dispose();
        }
    }
}
