/*
 * Loads a document from a path, a File, an InputStream or a byte array. Each entry point hands off
 * to the next, ending in readBytes, which passes the whole buffer and the chosen image format to a
 * new DocumentParser.
 */
package org.lanvitec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.lanvitec.impl.DocumentParser;

/**
 * readStream reads 16384 bytes at a time until read returns -1 and leaves the stream open.
 * readFile closes its own FileInputStream in finally, even when parsing throws. Empty input
 * reaches the parser as a zero-length array, which it rejects.
 */
public class DocumentReader {  public Document readPath(String path, Document.ImageFormat imageFormat) throws IOException {    return readFile(new File(path), imageFormat);  }    public Document readFile(File file, Document.ImageFormat imageFormat) throws IOException {    FileInputStream fis = new FileInputStream(file);    try {      return readStream(fis, imageFormat);    } finally {      fis.close();    }  }    public Document readStream(InputStream is, Document.ImageFormat imageFormat) throws IOException {    ByteArrayOutputStream bos = new ByteArrayOutputStream();    byte[] b = new byte[16384]; int n;    for (; (n = is.read(b, 0, b.length)) != -1; bos.write(b, 0, n));    bos.flush();    return readBytes(bos.toByteArray(), imageFormat);  }    public Document readBytes(byte[] buf, Document.ImageFormat imageFormat) {    return (new DocumentParser()).parse(buf, imageFormat);  }}
