/*
 * Compares Build.BRAND with five strings rebuilt from brandData at call time and gives a score of
 * 5 when any of them matches, else 0. brandScore hands off to checkBrand, which passes three table
 * entries as keys to decodeString for each candidate. The || chain stops at the first hit, so
 * later candidates are never rebuilt.
 */
package com.telrinia.ezrasp;

import android.os.Build;

class BrandCheck {
    /**
     * decodeString reads a run of these entries as steps added to a running byte value.
     */
    private static final byte[] brandData = {87, 87, -92, 10, 9, 11, 0, 7, 18, 0, 22, 0, 3, 5, 34, -55, 7, 54, -1, 30, 7, 18, 0, 22, 0, 3, 54, -1, 23, 6, 3, 4};
    private static int brandSeed = 113;

    public static int brandScore() {
        return checkBrand();
    }

    private static int checkBrand() {
        // The first three candidates must equal the brand exactly; the last two only need to
        // appear inside it.
        if (Build.BRAND.equals(decodeString(brandData[29], brandData[12], brandData[6])) || Build.BRAND.equals(decodeString(brandData[8] +1, brandData[7], brandData[6])) || Build.BRAND.equals(
                decodeString(brandData[10], brandData[6], -brandData[18])) || Build.BRAND.contains(
                decodeString(brandData[4], brandData[6], brandData[6]+2)) || Build.BRAND.contains(
                decodeString(brandData[6], brandData[12], brandData[12]-1))) {
            System.out.println(">> stage13: 5");
            return 5;
        }
        return 0;
    }

    // Decodes a string hidden in the byte table
    private static String decodeString(int indexKey, int lengthKey, int valueKey) {
        // lengthKey n gives n+4 bytes, and indexKey k makes the first read data[26-k]. valueKey v
        // gives a first byte of 103-19v, so v=1 gives 84.
        int value = 103 - (valueKey * 19);
        int index = 25 - indexKey;
        byte[] data = BrandCheck.brandData;
        byte[] bytes = new byte[lengthKey + 4];
        int last =(bytes.length - 1);
        if (data == null) {
            value += last - 9;
        }
        int pos = 0;
        while (true) {
            // The cast keeps only the low 8 bits, so a running sum outside the byte range wraps.
            bytes[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            // Each later byte is the previous one plus (entry - 9). The reads must stay inside
            // brandData, or ArrayIndexOutOfBoundsException is thrown.
            value += (data[++index] - 9);
            pos++;
        }
        // The hibyte constructor with 0 maps each byte b to the char b & 0xff without a charset.
        // intern returns the pooled copy.
        return new String(bytes, 0).intern();
    }

}
