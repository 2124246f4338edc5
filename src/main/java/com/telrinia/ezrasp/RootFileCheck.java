/*
 * Counts how many of nine paths decoded from fileData exist and scores 5 for each, for a total
 * between 0 and 45. fileScore hands off to checkFiles. checkFiles decodes all nine paths first,
 * using keys from table entries, literals and masks of fileSeed. It then tests each path with
 * File.exists and prints the total.
 */
package com.telrinia.ezrasp;

import java.io.File;

class RootFileCheck {
    private static final byte[] fileData = {26, 78, -119, 54, -56, -4, -20, 68, -71, 1, 9, -11, 3, -18, 66, -69, 9, -11, -11, 14, -56, -4, -20, 68, -69, 9, -11, -11, 19, -20, 4, -10, 8, 13,
            -20, 14, -12,
            -9, 13, 51, -54, -16, 7, -24, 72, -71, 12, -8, 2, -14, 67, -67, -4, -12, 71, -71, 12, -56, -4, -20, 68, -71, 1, 9, -11, 3, -18, 66, -59, -1, -12, -14, 18, -56, -4, -20, 68,
            -71, 1, 9,
            -11, 3, -18, 66, -54, -2, -21, 11, 0, -2, -16, 7, 2, -11, -1, -12, -14, 18, -16, -4, 16, -4, 49, -54, -16, 7, -24, -16, -4, 16, -4, 49, -67, -4, -12, 13, -20, 14, -12, -9, 13, 51, -67,
            -4, -12,
            71, -71, 12};
    /**
     * Several keys are masks or offsets of this field, so changing it changes the decoded paths.
     */
    private static int fileSeed = 87;

    public static int fileScore() {
        return checkFiles();
    }

    private static int checkFiles() {
        // All nine paths are decoded before any test, so an exception from one decode ends the
        // whole check.
        String[] paths = {decodeString(fileData[32], fileData[32] | 50, fileData[88]), decodeString(fileSeed & 57, 42, fileData[88]),
                decodeString(fileData[32],(fileData[32] | 103), fileData[88]), decodeString(fileSeed & 13, fileSeed & 13 | 90, fileData[88]),
                decodeString(fileData[9], fileData[9] | 16, fileData[9] | 16 | 38), decodeString(fileSeed & 14, (fileSeed -5), fileSeed & 494), decodeString(fileData[88], fileData[32], fileData[3] + 1),
                decodeString(fileData[48], fileData[7], 58), decodeString((fileSeed & 13), fileData[88], fileData[88] | 70)};
        int score = 0;
        // There is no early return; each path that exists adds 5.
        for (String path : paths) {
            if (new File(path).exists()) {
                score += 5;
            }
        }
        System.out.println(">> stage22: " + score);
        return score;
    }

    // Decodes a string hidden in the byte table
    private static String decodeString(int lengthKey, int indexKey, int valueKey) {
        // indexKey k makes the first read data[115-k]. valueKey v gives a first byte of v+47, and
        // lengthKey n gives n+9 bytes, so n=0 gives 9.
        int index = (114 - indexKey);
        int value = (valueKey + 47);
        int length = (lengthKey + 9);
        byte[] data = RootFileCheck.fileData;
        byte[] bytes = new byte[length];
        int last =(bytes.length-1);
        if (data == null) {
            value += (-index + 5 - 8);
        }
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            index++;
            // The step +5-8 folds to -3, so each next byte is the previous one minus the entry
            // minus 3.
            value += (-data[index] + 5 - 8);
            pos++;
        }
        return new String(bytes, 0).intern();

    }

}
