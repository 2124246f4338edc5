/*
 * Gives 5 when Build.MODEL equals one of four decoded strings or contains one of three others,
 * else 0. modelScore hands off to checkModel, which passes keys from modelData, its offsets, a
 * mask and literals to decodeString. The || chain stops at the first hit, so later strings are not
 * built.
 */
package com.telrinia.ezrasp;

import android.os.Build;

class ModelCheck {
    private static final byte[] modelData = {78, 106, 88, 65, -6, 2, 10, -3, 9, 8, -18, 17, -5, -43, 12, -12, 5, 8, 7, 70, -49, 17, -5, 45, -64, -17, 14, -1, -6, 86, -68, -7, -1, 84, -86, 66,
            4,
            -39, 43, 4, -43, 12, -12, 5, 8, 7, 70, -49, 17, -5, 45, -64, -17, 14, -1, -6, 86, -68, -7, -1, 84, -86, 66, 4, -19, 10, -11, -4, 13, 10, -11, 26, 11, 17, -5, -44, 5, 8, 7,
            50, -34,
            -43, 12, -19};
    private static int modelSeed = 210;

    public static int modelScore() {
        return checkModel();
    }

    private static int checkModel() {
        // The first, second, sixth and seventh tests need an exact match; the third, fourth and
        // fifth need a substring.
        if (Build.MODEL.equals(decodeString(modelData[71] - 1, modelData[79], modelData[9])) || Build.MODEL.equals(decodeString(-modelData[10], 38, modelData[0] - 1)) || Build.MODEL.contains(
                decodeString(21, -modelData[7], -modelData[4])) || Build.MODEL.contains(
                decodeString(-modelData[10], -modelData[64], modelData[11])) || Build.MODEL.contains(
                decodeString(24, modelData[27] + 1, modelData[27] + 1)) || Build.MODEL.equals(decodeString(modelData[27] + 1, modelData[27] + 1, -modelData[30])) || Build.MODEL.equals(
                decodeString(-modelData[7], -modelData[7] - 3, (-modelData[7] - 3) | 0x29))) {
            System.out.println(">> stage16: 5");
            return 5;
        }
        return 0;
    }

    // Decodes a string hidden in the byte table
    private static String decodeString(int lengthKey, int valueKey, int indexKey) {
        byte[] data = ModelCheck.modelData;
        // lengthKey n gives 28-n bytes, so 21 gives 7 bytes. indexKey k makes the first read
        // data[81-k], and valueKey v gives a first byte of v+65.
        int length = 28 - lengthKey;
        int index = 80 - indexKey;
        int value = (valueKey + 65);
        byte[] bytes = new byte[length];
        int last =(bytes.length-1);
        if (data == null) {
            value += (-index + 2);
        }
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            // Each next byte is the previous one minus the entry plus 2.
            value += (-data[++index] + 2);
            pos++;
        }
        return new String(bytes, 0).intern();
    }

}
