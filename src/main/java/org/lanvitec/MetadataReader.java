/*
 * Loads raw image data from a path, a File, an InputStream or a byte array and decodes it into a
 * DecodedImage with a new ImageDataDecoder.
 */
package org.lanvitec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.lanvitec.impl.ImageDataDecoder;

/**
 * readStream buffers the whole stream in 16384-byte reads and leaves it open, while readFile
 * closes its FileInputStream in finally.
 */
public class MetadataReader{  public DecodedImage readPath(String path) throws IOException {    return readFile(new File(path));  }    public DecodedImage readFile(File file) throws IOException {    InputStream is = new FileInputStream(file);    try {      return readStream(is);    } finally {      is.close();    }  }    public DecodedImage readStream(InputStream is) throws IOException {    ByteArrayOutputStream bos = new ByteArrayOutputStream();    byte[] b = new byte[16384]; int n;    for (; (n = is.read(b, 0, b.length)) != -1; bos.write(b, 0, n));    bos.flush();    return readBytes(bos.toByteArray());  }    public DecodedImage readBytes(byte[] buf) {    return (new ImageDataDecoder()).decode(buf);  }}
