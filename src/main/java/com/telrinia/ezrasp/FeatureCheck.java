/*
 * Returns 5 when the package manager reports that a system feature, named by a decoded string, is
 * absent, and 0 when it is present. featureScore takes the Context. checkFeature derives all three
 * decode keys from the same table entry, and decodeString rebuilds the feature name from them.
 */
package com.telrinia.ezrasp;

import android.content.Context;

class FeatureCheck {
    private static final byte[] featureData = {121, -66, -117, -61, -12, 11, -13, 4, 7, 6, 55, -57, 8, -16, 15, -18, 23, -16, 14, 56, -51, -9, -8, 17, -14, 6, 1, -4, 13};
    private static int featureSeed = 189;

    public static int featureScore(Context context) {
        return checkFeature(context);
    }

    private static int checkFeature(Context context) {
        // A present feature scores 0; the score is given only when the feature is absent.
        if (context.getPackageManager().hasSystemFeature(decodeString(featureData[26] - 1,
                featureData[26] - 1, featureData[26] - 1   ))) {
            return 0;
        }
        System.out.println(">> stage21: 5");
        return 5;
    }

    // Decodes a string hidden in the byte table
    private static String decodeString(int indexKey, int lengthKey, int valueKey) {
        // index++ reads before it increments, so indexKey k makes the first read data[4-4k].
        // lengthKey n gives 2n+26 bytes, and valueKey v gives a first byte of 97-4v.
        int index = 4 - indexKey * 4;
        int value = (97 - (valueKey * 4));
        byte[] data = FeatureCheck.featureData;
        int length = lengthKey * 2 + 26;
        byte[] bytes = new byte[length];
        int last = bytes.length-1;
        if (data == null) {
            value = length - index + 1;
        }
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            // Each next byte is the previous one minus the entry plus 1.
            value += -data[index++] + 1;
            pos++;
        }
        return new String(bytes, 0);
    }

}
