/*
 * Compares the device manufacturer string against six candidate strings, each rebuilt at run time
 * from a private byte table. The first two must match exactly and the other four need only appear
 * as substrings. probeManufacturer forwards to checkManufacturer, which returns 5 on any hit and 0
 * otherwise. The conditions short-circuit, so buildString runs only until the first match.
 */
package com.telrinia.ezrasp;

import android.os.Build;

class BuildManufacturerCheck {
    private static final byte [] stringBytes = new byte [] { 20, 27, -114, -116, 9, 1, 14, -1, -11, 18, -3, 4, 21, 18, -3, 34, 19, -20, 1, -1, 22, 8, 5, 21, 4, 11, -35, 20, -11, 17, 13, 7, 9, 2, 19 };
    private static int stringMask = 144;
    public static int probeManufacturer() {
        return checkManufacturer();
    }

    private static int checkManufacturer() {
        // Every buildString argument here is a table entry or a small literal, so each candidate
        // depends on the exact contents and order of stringBytes; editing one byte changes several
        // strings.
        if (Build.MANUFACTURER.equals(buildString(stringBytes[11],25,stringBytes[5]-1)) ||
                Build.MANUFACTURER.equals(buildString(stringBytes[31],stringBytes[30],46)) ||
                Build.MANUFACTURER.contains(buildString(stringBytes[5],stringBytes[20],52)) ||
                Build.MANUFACTURER.contains(buildString(stringBytes[5]-1,stringBytes[33],40)) ||
                Build.MANUFACTURER.contains(buildString(stringBytes[5]-1,stringBytes[5]-1,stringBytes[31])) ||
                Build.MANUFACTURER.contains(buildString(stringBytes[31],stringBytes[11],stringBytes[15]-1))) {
            // Writes a stage marker to standard output before reporting the hit.
            System.out.println(">> stage12: 5");
            return 5;
        }

        return 0;
    }

    // Rebuilds an obfuscated string from the manufacturer byte table.
    private static String buildString(int lengthKey, int indexKey, int valueKey) {
        int length=lengthKey+3;
        int index=indexKey+4;
        int value=117-valueKey;
        byte[] table = stringBytes;
        byte[] out = new byte[length];
        int last = length - 1;
        int pos;
        if (table == null) {
            int previous = index;
            index++;
            value = previous + -last + 10;
            pos = 0;
        } else {
            pos = 0;
        }
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                // The (byte[], int) String constructor sets each char's high byte to 0, so every
                // char is the byte's unsigned value; intern returns the pooled copy.
                return new String(out, 0).intern();
            }
            pos++;
            byte step = table[index];
            index++;
            value = value + -step + 10;
        }
    }
}
