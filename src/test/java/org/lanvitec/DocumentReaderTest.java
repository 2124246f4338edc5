package org.lanvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.lanmelix.model.Entry;
import org.lanmelix.model.Header;
import org.lanmelix.model.Image;

public class DocumentReaderTest {
  private static final String DATA = "../shared/data/";

  @Test
  public void readsHeaderAndRecords() throws Exception {
    Document doc = new DocumentReader().readPath(DATA + "type-8-sig-fax.an2", Document.ImageFormat.JPEG);

    Header header = doc.getHeader(0);
    assertEquals("0500", header.getField(2));
    assertEquals("1\u001f2\u001e2\u001f00\u001e8\u001f01", header.getField(3));
    assertEquals("domain defined text place holder", doc.getInfo(0).getItem003());
    assertEquals("00", doc.getInfo(0).getImageDesignationCharacter());
    Entry signature = doc.getEntry(0);
    assertEquals("200", signature.getField(6));
    assertEquals("60", signature.getField(7));
    assertEquals(455 - 12, signature.getData().length);
    assertTrue(doc.getImageIndices().isEmpty());
  }

  @Test
  public void decodesType4ImagesAndReencodesThemInTheFormatAsked() throws Exception {
    Document doc = new DocumentReader().readPath(DATA + "type-4-slaps.an2", Document.ImageFormat.PNG);

    assertEquals("0400", doc.getHeader(0).getField(2));
    assertEquals(4, doc.getImageIndices().size());
    Image first = doc.getImage(0);
    assertEquals("14", first.getField(4));
    BufferedImage png = ImageIO.read(new ByteArrayInputStream(first.getData()));
    assertEquals(1608, png.getWidth());
    assertEquals(1000, png.getHeight());
    assertNull(doc.getEntry(0));
  }

  @Test(timeout = 10000)
  public void truncatedFileFailsWithAnError() throws Exception {
    byte[] file = Files.readAllBytes(Paths.get(DATA + "type-4-slaps.an2"));
    try {
      new DocumentReader().readBytes(Arrays.copyOf(file, file.length / 2), Document.ImageFormat.JPEG);
      throw new AssertionError("a truncated file was read");
    } catch (IllegalArgumentException expected) {
      assertTrue(expected.getMessage().contains("truncated"));
    }
  }
}
