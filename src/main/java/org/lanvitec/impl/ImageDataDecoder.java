package org.lanvitec.impl;

import org.jnbis.api.model.Bitmap;
import org.jnbis.internal.WsqDecoder;
import org.lanvitec.DecodedImage;

/**
 * Decodes WSQ-compressed grey images with the JNBIS library's WSQ decoder.
 */
public class ImageDataDecoder {
  public DecodedImage decode(byte[] wsq) {
    Bitmap bitmap = new WsqDecoder().decode(wsq);
    return new DecodedImage(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight());
  }
}
