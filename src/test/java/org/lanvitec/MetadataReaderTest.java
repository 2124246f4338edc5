package org.lanvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MetadataReaderTest {
  @Test
  public void decodesWsqToGreyPixelsAndSize() throws Exception {
    DecodedImage image = new MetadataReader().readPath("../shared/data/sample.wsq");

    assertEquals(545, image.getWidth());
    assertEquals(622, image.getHeight());
    assertEquals(545 * 622, image.getLength());
    int min = 255, max = 0;
    for (byte b : image.getPixels()) {
      min = Math.min(min, b & 0xFF);
      max = Math.max(max, b & 0xFF);
    }
    assertTrue("ridges and valleys span the grey range", max - min > 128);
  }
}
