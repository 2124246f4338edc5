package org.lanvitec;

/**
 * A decoded grey image: one 8-bit sample per pixel, row by row.
 */
public class DecodedImage {
  private final byte[] pixels;
  private final int width;
  private final int height;

  public DecodedImage(byte[] pixels, int width, int height) {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
  }

  public byte[] getPixels() {
    return this.pixels;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  public int getLength() {
    return this.pixels.length;
  }
}
