/*
 * Returns 5 when the package manager reports that a feature, named by one decoded string, is
 * absent, and 0 when it is present. systemFeatureScore takes the Context. checkSystemFeature
 * decodes the name with fixed keys before calling hasSystemFeature.
 */
package com.telrinia.ezrasp;

import android.content.Context;

class SystemFeatureCheck {
    private static final byte[] featureData = {59, 48, -128, 73, -4, 19, -5, 12, 15, 14, 63, -49, 16, -8, 23, -10, 31, -8, 22, 64, -64, 23, 12, 6};
    private static int featureSeed = 186;

    public static int systemFeatureScore(Context context) {
        return checkSystemFeature(context);
    }

    private static int checkSystemFeature(Context context) {
        // The keys (0, 0, -1) give a 21-byte name built from data[4] onward.
        if (context.getPackageManager().hasSystemFeature(decodeString(0, 0, -1).intern())) {
            return 0;
        }
        System.out.println(">> stage23: 5");
        return 5;
    }

    // Decodes a string hidden in the byte table
    private static String decodeString(int lengthKey, int valueKey, int indexKey) {
        byte[] data = SystemFeatureCheck.featureData;
        int index = (indexKey + 4);
        // lengthKey n gives 21+3n bytes, and valueKey v gives a first byte of 97-3v. indexKey k
        // makes the first read data[k+5].
        int length = (21 + lengthKey * 3);
        int value = (97 - (valueKey * 3));
        byte[] bytes = new byte[length];
        int last =(bytes.length-1);
        if (data == null) {
            value += (-last + 9);
        }
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            // index moves before the end test, so after the last byte it points one past the last
            // entry read; no read happens there.
            index++;
            if (pos == last) {
                break;
            }
            // Each next byte is the previous one minus the entry plus 9.
            value += (-data[index] + 9);
            pos++;
        }
        return new String(bytes, 0);
    }

}
