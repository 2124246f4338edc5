/*
 * Converts a DecodedImage with one 8-bit sample per pixel into JPEG, GIF or PNG bytes through
 * ImageIO. All three public methods share encode and pass it the ImageIO format name.
 */
package org.lanvitec;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageEncoder {
  /**
   * Each band takes the full byte, so a sample of 128 becomes R=G=B=128, a gray pixel.
   */
  public static final int[] BAND_MASKS = new int[] { 255, 255, 255 };

  public byte[] encodeJpeg(DecodedImage dimg) {
    return encode(dimg, "jpeg");
  }
  
  public byte[] encodeGif(DecodedImage dimg) {
    return encode(dimg, "gif");
  }
  
  public byte[] encodePng(DecodedImage dimg) {
    return encode(dimg, "png");
  }
  
  private byte[] encode(DecodedImage dimg, String format) {
    int w = dimg.getWidth();
    int h = dimg.getHeight();
    // each 8-bit sample is masked into all three bands
    WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(dimg.getPixels(), dimg.getLength()), w, h, w, BAND_MASKS, null);
    // Type 1 is BufferedImage.TYPE_INT_RGB, and setData copies the packed raster into it.
    BufferedImage image = new BufferedImage(w, h, 1);
    image.setData(raster);
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      // If ImageIO has no writer for the format, it writes nothing and the method returns an empty
      // array.
      ImageIO.write(image, format, os);
      os.close();
      return os.toByteArray();
    } catch (IOException e) {
      // I/O failures surface as an unchecked RuntimeException.
      throw new RuntimeException(e);
    }
  }
}
