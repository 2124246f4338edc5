/*
 * Implements the standard Base64 alphabet with '=' padding. encode turns each 3 input bytes into 4
 * table characters and pads the last partial group. The two decode methods, one for byte arrays
 * and one for strings, skip spaces, tabs and line breaks and decode full 4-character groups in a
 * loop. They leave the final group to decodeLastBlock, which reads the padding to decide whether
 * it yields 1, 2 or 3 bytes. decodeTable is the inverse of encodeTable, filled by the constructor,
 * and the decoders index it directly with input characters.
 */
package com.telrinia.ezbio.android.sdk;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is for the Base64 Encode/Decode
 */
public class Base64Encoder {
    /**
     * Maps each 6-bit value from 0 to 63 to its character: uppercase first, then lowercase,
     * digits, '+' and '/'.
     */
    protected final byte[] encodeTable = {
            (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G',
            (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N',
            (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U',
            (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
            (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
            (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w',
            (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
            (byte) '+', (byte) '/'
            };

    protected byte padding = (byte) '=';
    /**
     * Indexed by character code 0 to 127. Characters outside the alphabet, '=' included, keep the
     * default 0.
     */
    protected final byte[] decodeTable = new byte[128];

    public Base64Encoder() {
        buildDecodeTable();
    }

    protected void buildDecodeTable() {
        for (int i = 0; i < encodeTable.length; i++) {
            // Inverts encodeTable. For example, 'a' (code 97) sits at index 26, so decodeTable[97]
            // becomes 26.
            decodeTable[encodeTable[i]] = (byte) i;
        }
    }

    public int encode(byte[] data, int off, int length, OutputStream out) throws IOException {
        // Only whole 3-byte groups go through the loop. For length 7, leftOver is 1, the loop
        // covers 6 bytes and the switch handles the last byte.
        int leftOver = length % 3;
        int end = off + (length - leftOver);
        for (int i = off; i < end; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = data[i + 1] & 0xff;
            int b2 = data[i + 2] & 0xff;

            // Splits 24 bits into four 6-bit indexes. For "Man" (0x4D, 0x61, 0x6E) they are 19,
            // 22, 5 and 46, which are written as "TWFu".
            byte bit0 = (byte) (b0 >>> 2 & 0x3f);
            byte bit1 = (byte) (b0 << 4 & 0x3f | b1 >>> 4 & 0x3f);
            byte bit2 = (byte) (b1 << 2 & 0x3f | b2 >>> 6 & 0x3f);
            byte bit3 = (byte) (b2 & 0x3f);

            out.write(encodeTable[bit0]);
            out.write(encodeTable[bit1]);
            out.write(encodeTable[bit2]);
            out.write(encodeTable[bit3]);
        }
        // One trailing byte gives two characters plus "=="; two bytes give three characters plus
        // "=". Either way the output length stays a multiple of four.
        switch (leftOver) {
            case 1: {
                int b0 = data[end] & 0xff;
                byte bit0 = (byte) (b0 >>> 2 & 0x3f);
                byte bit1 = (byte) (b0 << 4 & 0x3f);
                out.write(encodeTable[bit0]);
                out.write(encodeTable[bit1]);
                out.write(padding);
                out.write(padding);
                break;
            }
            case 2: {
                int b0 = data[end] & 0xff;
                int b1 = data[end + 1] & 0xff;

                byte bit0 = (byte) (b0 >>> 2 & 0x3f);
                byte bit1 = (byte) (b0 << 4 & 0x3f | b1 >>> 4 & 0x3f);
                byte bit2 = (byte) (b1 << 2 & 0x3f);

                out.write(encodeTable[bit0]);
                out.write(encodeTable[bit1]);
                out.write(encodeTable[bit2]);
                out.write(padding);
                break;
            }
            default:
                break;
        }

        // Returns the number of characters written; for length 7 that is 2 * 4 + 4 = 12.
        return (length / 3) * 4 + ((leftOver == 0) ? 0 : 4);
    }

    /**
     * Trailing whitespace is trimmed first. finish then marks the last four characters, which
     * decodeLastBlock decodes with their padding. After trimming, the input needs at least four
     * characters.
     */
    public int decode(byte[] data, int off, int length, OutputStream out) throws IOException {
        byte b1, b2, b3, b4;
        int outLen = 0;
        int end = off + length;
        if (length > 0) {
            while (end > off && isWhitespace((char) data[end - 1])) {
                end--;
            }
        }
        int finish = end - 4;
        int i = skipWhitespaceBytes(data, off, finish);
        while (i < finish) {
            b1 = decodeTable[data[i]];

            i = skipWhitespaceBytes(data, i + 1, finish);
            b2 = decodeTable[data[i]];

            i = skipWhitespaceBytes(data, i + 1, finish);
            b3 = decodeTable[data[i]];

            i = skipWhitespaceBytes(data, i + 1, finish);
            b4 = decodeTable[data[i]];

            // OutputStream.write keeps only the low 8 bits, so the extra high bits are dropped.
            // For "TW", values 19 and 22 give a first byte of 19 << 2 | 22 >> 4 = 77 ('M').
            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);

            outLen += 3;
            i = skipWhitespaceBytes(data, i + 1, finish);
        }
        outLen += decodeLastBlock(
                out,
                (char) data[finish],
                (char) data[finish + 1],
                (char) data[finish + 2],
                (char) data[finish + 3]);

        return outLen;
    }

    /**
     * Returns the first non-whitespace index, or end if only whitespace lies in between. It never
     * moves past end, so the last block stays for decodeLastBlock.
     */
    private int skipWhitespaceBytes(byte[] data, int index, int end) {
        for (; index < end; index++) {
            if (isWhitespace((char) data[index])) {
                continue;
            }

            break;
        }

        return index;
    }

    /**
     * Follows the same steps as the byte-array decode, reading chars from the string instead.
     */
    public int decode(String data, OutputStream out) throws IOException {
        byte b1, b2, b3, b4;
        int length = 0;
        int end = data.length();
        if (end > 0) {
            while (end > 0 && isWhitespace(data.charAt(end - 1))) {
                end--;
            }
        }
        int finish = end - 4;
        int i = skipWhitespaceString(data, 0, finish);
        while (i < finish) {
            b1 = decodeTable[data.charAt(i)];

            i = skipWhitespaceString(data, i + 1, finish);
            b2 = decodeTable[data.charAt(i)];

            i = skipWhitespaceString(data, i + 1, finish);
            b3 = decodeTable[data.charAt(i)];

            i = skipWhitespaceString(data, i + 1, finish);
            b4 = decodeTable[data.charAt(i)];

            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);

            length += 3;
            i = skipWhitespaceString(data, i + 1, finish);
        }
        length += decodeLastBlock(
                out,
                data.charAt(finish),
                data.charAt(finish + 1),
                data.charAt(finish + 2),
                data.charAt(finish + 3));

        return length;
    }

    // decode the last block
    private int decodeLastBlock(OutputStream out, char c1, char c2, char c3, char c4) throws IOException {
        byte b1, b2, b3, b4;
        if (c3 == padding) {
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];

            out.write((b1 << 2) | (b2 >> 4));

            return 1;
        } else if (c4 == padding) {
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];
            b3 = decodeTable[c3];

            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));

            return 2;
        } else {
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];
            b3 = decodeTable[c3];
            b4 = decodeTable[c4];

            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);

            return 3;
        }
    }

    /**
     * String version of skipWhitespaceBytes, with the same end bound.
     */
    private int skipWhitespaceString(String data, int index, int end) {
        for (; index < end; index++) {
            if (isWhitespace(data.charAt(index))) {
                continue;
            }

            break;
        }

        return index;
    }

    /**
     * check if characters/bytes are whitespace.
     *
     * @param c character to be checked
     * @return true if c is whitespace
     */
    private boolean isWhitespace(char c) {
        // Only these four characters count as whitespace; any other control character goes on to
        // decodeTable.
        return (c == '\n' || c == '\r' || c == '\t' || c == ' ');
    }
}
