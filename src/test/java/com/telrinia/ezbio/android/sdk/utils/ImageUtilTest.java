package com.telrinia.ezbio.android.sdk.utils;

import static org.junit.Assert.assertEquals;

import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain context: decoding needs none of the app's start-up
public class ImageUtilTest {
  @Test
  public void decodesWsqToGreyBitmap() throws Exception {
    android.graphics.Bitmap bitmap;
    try (InputStream in = new FileInputStream("../shared/data/sample.wsq")) {
      bitmap = ImageUtil.decodeImage(RuntimeEnvironment.getApplication(), "image/x-wsq", 100, in);
    }
    assertEquals(545, bitmap.getWidth());
    assertEquals(622, bitmap.getHeight());
    int p = bitmap.getPixel(272, 311);
    assertEquals(p & 0xFF, (p >> 8) & 0xFF);
    assertEquals(p & 0xFF, (p >> 16) & 0xFF);
  }

  @Test
  public void decodesJpeg2000ToBitmap() throws Exception {
    // byte samples: jai-imageio's writer marks the samples of packed int images as signed
    BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_3BYTE_BGR);
    for (int y = 0; y < 6; y++) {
      for (int x = 0; x < 8; x++) {
        image.setRGB(x, y, x < 4 ? 0xC03020 : 0x2050A0);
      }
    }
    ByteArrayOutputStream jp2 = new ByteArrayOutputStream();
    ImageWriter writer = new J2KImageWriterSpi().createWriterInstance();
    try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(jp2)) {
      writer.setOutput(out);
      writer.write(image); // lossless by default
    }

    android.graphics.Bitmap bitmap = ImageUtil.decodeImage(RuntimeEnvironment.getApplication(), "image/jp2", 100,
        new ByteArrayInputStream(jp2.toByteArray()));

    assertEquals(8, bitmap.getWidth());
    assertEquals(6, bitmap.getHeight());
    assertEquals(0xFFC03020, bitmap.getPixel(1, 1));
    assertEquals(0xFF2050A0, bitmap.getPixel(6, 4));
  }
}
