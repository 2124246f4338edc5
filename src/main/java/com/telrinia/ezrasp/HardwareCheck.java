/*
 * Gives 5 when Build.HARDWARE equals one of two decoded strings or contains one of three others,
 * else 0. hardwareScore hands off to checkHardware. checkHardware turns entries of hardwareData,
 * adjusted by small offsets, a shift and one literal, into keys for decodeString. The || chain
 * stops at the first hit.
 */
package com.telrinia.ezrasp;

import android.os.Build;

class HardwareCheck {
    private static final byte[] hardwareData = {19, 71, -100, 28, 27, 16, 11, 21, 22, 29, 8, 2, 32, 8, 24, 32, -1, 32, 28, -45, 17, 20, 28, 19, -11, 10, 37, 44, -45, 17};
    private static int hardwareSeed = 74;

    public static int hardwareScore() {
        return checkHardware();
    }

    private static int checkHardware() {
        // The first two tests need an exact match; the last three need only a substring.
        if (Build.HARDWARE.equals(decodeString(hardwareData[16] + 1, hardwareData[0], hardwareData[16]+1)) || Build.HARDWARE.equals(
                decodeString(hardwareData[5] - 1, (hardwareData[5] - 1) >>> 1, hardwareData[11])) || Build.HARDWARE.contains(
                decodeString(hardwareData[10] - 1, hardwareData[11], hardwareData[11] +3)) || Build.HARDWARE.contains(
                decodeString(13, hardwareData[16] + 1, hardwareData[16] + 1)) || Build.HARDWARE.contains(
                decodeString(hardwareData[6], hardwareData[6] + 1, hardwareData[11]))) {
            System.out.println(">> stage17: 5");
            return 5;
        }
        return 0;
    }

    // Decodes a string hidden in the byte table
    private static String decodeString(int valueKey, int indexKey, int lengthKey) {
        // valueKey v gives a first byte of v+103.
        int value = valueKey + 103;
        byte[] data = HardwareCheck.hardwareData;
        // Because of the pre-increment, indexKey k makes the first read data[23-k].
        int index = (22 - indexKey);
        // A larger lengthKey gives a shorter string; lengthKey 3 gives 5 bytes. A value of 8 or
        // more throws.
        byte[] bytes = new byte[8 - lengthKey];
        int last =(bytes.length-1);
        if (data == null) {
            value += (index - 19);
        }
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            // Each next byte is the previous one plus the entry minus 19.
            value += (data[++index] - 19);
            pos++;
        }
        return new String(bytes, 0).intern();
    }

}
