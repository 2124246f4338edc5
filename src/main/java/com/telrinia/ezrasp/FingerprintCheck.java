/*
 * Gives 5 when Build.FINGERPRINT contains any of eight strings rebuilt from fingerprintData, else
 * 0. fingerprintScore hands off to checkFingerprint, whose keys come from table entries, literals
 * and bit masks of fingerprintSeed. The || chain ends at the first substring match, so later
 * candidates are never decoded. decodeString turns each key triple into a length, a start position
 * in the table and a first byte.
 */
package com.telrinia.ezrasp;

import android.os.Build;

class FingerprintCheck {
    private static final byte[] fingerprintData = {102, -37, -21, 13, -23, 10, 6, -67, -5, 55, -5, 6, -12, 10, -12, -9, -55, 68, -23, 10, 6, -67, -5, 55, -68, 68, -23, 10, 6, -67, -5, 55,
            -5, 6, -12, 10, -12, -9, -7, 22, -67, -5, 38, -44, -5, -5, 6, -12, 10, -12, -9, -55, 65, -18, 4, -63, 53, -5, 6, -12, 10, -12, -9, -3, -33, -12, 15, -26, 25, 11, -20, 3,
            5, -4, -5,
            6, -12, 10, -12, -9, -7, 22, -67, -5, -10, 65, -18, 4, -15, 22, -67, -5, -10, 53, -5, 6, -12, 10, -12, -9, -7, 22, -67, -5, 42, -13, 18, -5, 6, -12, 10, -12, -9, -55, 53, 5,
            -3, -11, 2,
            -10, -9, 17, -18, 4, -63, 53, -5, 6, -12, 10, -12, -9};
    /**
     * Several keys are masks of this field, so changing it changes which strings are rebuilt.
     */
    private static int fingerprintSeed = 123;

    public static int fingerprintScore() {
        return checkFingerprint();
    }

    private static int checkFingerprint() {
        // Every test uses contains, so a candidate matches anywhere inside the fingerprint, not
        // only as the whole value.
        if (Build.FINGERPRINT.contains(decodeString(62, -fingerprintData[12], fingerprintData[42])) || Build.FINGERPRINT.contains(decodeString(-fingerprintData[64], 0, fingerprintData[42])) || Build.FINGERPRINT.contains(  decodeString(fingerprintData[71], fingerprintData[71] | 24, 0)) || Build.FINGERPRINT.contains(  decodeString(-fingerprintData[43], fingerprintSeed & 23, fingerprintSeed & 23 | 32)) || Build.FINGERPRINT.contains(
                decodeString(fingerprintSeed & 463, fingerprintData[121], fingerprintData[42])) || Build.FINGERPRINT.contains(
                decodeString(0, fingerprintData[72], fingerprintData[42])) || Build.FINGERPRINT.contains(  decodeString(fingerprintData[0] + 1, fingerprintSeed & 28, fingerprintData[56])) || Build.FINGERPRINT.contains(
                decodeString(fingerprintSeed & 485, fingerprintSeed & 12, fingerprintData[42]))) {
            System.out.println(">> stage18: 5");
            return 5;
        }
        return 0;
    }

    // Decodes a string hidden in the byte table
    private static String decodeString(int indexKey, int lengthKey, int valueKey) {
        byte[] data = FingerprintCheck.fingerprintData;
        // A larger lengthKey gives a shorter string; n=0 gives 31 bytes. A key of 31 or more
        // leaves no room for the first byte and throws.
        int length = (31 - lengthKey);
        // index++ reads first, so indexKey k makes the first read data[107-k]. valueKey v gives a
        // first byte of v+65.
        int index = 107 - indexKey;
        int value = valueKey + 65;
        byte[] bytes = new byte[length];
        int last =(bytes.length-1);
        if (data == null) {
            value = last + index + 3;
            index++;
        }
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            // Each next byte is the previous one plus the entry plus 3.
            value += (data[index++] + 3);
            pos++;
        }
        return new String(bytes, 0).intern();

    }

}
