/*
 * Gives 10 when a file exists at the external storage root joined with two decoded path segments,
 * else 0. storageScore hands off to checkStorage, which calls decodeString once per segment.
 * checkStorage catches any exception, so a failure to resolve storage or to decode counts as not
 * found.
 */
package com.telrinia.ezrasp;

import android.os.Environment;

import java.io.File;

class ExternalFileCheck {
    private static final byte[] storageData = {31, 65, 20, 54, 22, 3, 18, -3, 0, 12, -41, 7, 41, -13, 15, -9, 21, 9, 38, -33, 11, 16, 7, -5};
    private static int storageSeed = 92;

    public static int storageScore() {
        return checkStorage();
    }

    private static int checkStorage() {
        try {
            // The segments are joined with File.separatorChar. Only existence is tested, not
            // readability or file type.
            if (new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar +
                    decodeString(storageData[8], storageData[8], storageData[8]+ 1) + File.separatorChar + decodeString(storageData[8]+ 1, storageData[8]+ 1, storageData[8])).exists()) {
                System.out.println(">> stage20: 10");
                return 10;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    // Decodes a string hidden in the byte table
    private static String decodeString(int lengthKey, int valueKey, int indexKey) {
        byte[] data = ExternalFileCheck.storageData;
        // The keys are scaled. lengthKey n gives 8n+7 bytes, and valueKey v gives a first byte of
        // 119-53v. indexKey k makes the first read data[10-6k], so k=0 reads from data[10] onward.
        int index = (9 - indexKey * 6);
        int value = (119 - valueKey * 53);
        int length = (lengthKey * 8) + 7;
        byte[] bytes = new byte[length];
        int last =(bytes.length-1);
        if (data == null) {
            value = last - index + 8;
        }
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            // Entries are subtracted here: each next byte is the previous one minus the entry plus
            // 8.
            value += (-data[++index] + 8);
            pos++;
        }
        // The result is not interned, so each call returns a new String.
        return new String(bytes, 0);
    }

}
