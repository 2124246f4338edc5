/*
 * Static helpers that Base64-encode and decode through one shared Base64Encoder, writing either
 * into a new byte array or onto a caller's OutputStream. The array-returning methods wrap any
 * IOException from the stream in a RuntimeException. The stream versions pass the exception on and
 * return the count the encoder reports.
 */
package com.telrinia.ezbio.android.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides the actual Base64 encode/decode methods
 */
public class Base64 {
    /**
     * One shared encoder, whose decode table is built once in its constructor.
     */
    private static final Base64Encoder encoder = new Base64Encoder();

    /**
     * Encodes all of data into a new array. A stream IOException is rethrown unchecked, so callers
     * need no try block.
     */
    public static byte[] encode(byte[] data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            encoder.encode(data, 0, data.length, baos);
        } catch (IOException e) {
            throw new RuntimeException("exception encoding base64 string: " + e);
        }
        return baos.toByteArray();
    }

    public static int encode(byte[] data, OutputStream out) throws IOException {
        return encoder.encode(data, 0, data.length, out);
    }

    public static int encode(byte[] data, int off, int length, OutputStream out) throws IOException {
        return encoder.encode(data, off, length, out);
    }

    public static byte[] decode(byte[] data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            encoder.decode(data, 0, data.length, baos);
        } catch (IOException e) {
            throw new RuntimeException("exception decoding base64 string: " + e);
        }
        return baos.toByteArray();
    }

    /**
     * Skips spaces, tabs and line breaks as Base64Encoder does. After trimming, the input must
     * still hold at least one full four-character group.
     */
    public static byte[] decode(String data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            encoder.decode(data, baos);
        } catch (IOException e) {
            throw new RuntimeException("exception decoding base64 string: " + e);
        }
        return baos.toByteArray();
    }

    public static int decode(String data, OutputStream out) throws IOException {
        return encoder.decode(data, out);
    }
}
