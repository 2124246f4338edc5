/*
 * Gives a score of 5 when Build.DEVICE contains any of eight strings rebuilt from deviceData, else
 * 0. deviceScore hands off to checkDevice, which builds each candidate through decodeString using
 * keys taken from the table or written as literals. The || chain stops at the first substring
 * match and skips the remaining decodes.
 */
package com.telrinia.ezrasp;

import android.os.Build;

class DeviceCheck {
    private static final byte[] deviceData = {82, -39, -43, 89, -17, 16, 12, -61, 1, 61, 1, 12, -6, 16, -6, -3, -1, 28, -61, 1, 1, 12, -6, 16, -6, -3, -1, 28, -61, 1, 44, -38, 1, 4, 12, 3, -27, -6, 21, -20, 31, 17, -14, 9, 11, 2, 48, -7, 24, 49, 0, -3, -2, -45, 39, 1, 12, -6, 16, -6, -3};
    private static int deviceSeed = 225;

    public static int deviceScore() {
        return checkDevice();
    }

    private static int checkDevice() {
        // All eight tests are substring checks, so a short candidate matches any device name that
        // contains it.
        if (Build.DEVICE.contains(decodeString(deviceData[5] - 1, deviceData[50], deviceData[33])) || Build.DEVICE.contains(decodeString(deviceData[5] - 1, -deviceData[53], -deviceData[53] &26))
                || Build.DEVICE.contains(
                decodeString(53, deviceData[43], deviceData[8])) || Build.DEVICE.contains(
                decodeString(deviceData[45], -deviceData[39], deviceData[43])) || Build.DEVICE.contains(
                decodeString((deviceData[49] + 1), -deviceData[12], deviceData[33])) || Build.DEVICE.contains(
                decodeString((deviceData[43] - 1), (deviceData[38] + 1), deviceData[50])) || Build.DEVICE.contains(
                decodeString((deviceData[5] - 1), 35, deviceData[44])) || Build.DEVICE.contains(
                decodeString(deviceData[50], deviceData[50] | 0x33, deviceData[33]))) {
            System.out.println(">> stage14: 5");
            return 5;
        }
        return 0;
    }

    // Decodes a string hidden in the byte table
    private static String decodeString(int valueKey, int indexKey, int lengthKey) {
        // valueKey v gives a first byte of 118-v, so v=3 gives 115. The output is lengthKey+3
        // bytes long, and the first table read is at 55-indexKey.
        int value = 118 - valueKey;
        byte[] data = DeviceCheck.deviceData;
        int index = (54 - indexKey);
        byte[] bytes = new byte[lengthKey + 3];
        int last =(bytes.length-1);
        if (data == null) {
            value += (index - 3);
        }
        int pos = 0;
        while (true) {
            // Each byte is stored before the end test, so a length of 1 yields one byte and reads
            // no entries.
            bytes[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            // Each step adds (entry - 3) to the running value. A string of length n reads n-1
            // consecutive entries, and all of them must lie within deviceData.
            value += (data[++index] - 3);
            pos++;
        }
        // hibyte 0 maps every byte straight to a char in U+0000 to U+00FF, and intern shares the
        // instance across calls.
        return new String(bytes, 0).intern();
    }

}
