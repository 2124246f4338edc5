package com.telrinia.ezrasp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Scores a sticky broadcast: 3 for each of two int extras equal to 0 and 3 for an empty string
 * extra.
 */
class StickyBroadcastChecker {

    /**
     * Methods/Conditions:
     * 1. Read a sticky broadcast and score missing or empty extras.
     *
     */

    // Data array for obfuscated names or strings.
    private static final byte[] data = {88, -52, -117, -72, 10, -3, -10, -11, -6, -2, -8, 3, -23, 2,
            -2, -13, 14, -11, -3, -18, 5, -19, -2, 1, 0, 49, -64, -10, -11,
            10, -14, -11, 65, -56, -7, -22, 6, -11, -4, 59, -25, -4, -24, -5, 10,
            -18, -12, -11, 23, -10, 2, -18, 2, -3, -4, 10, -13, -8, 6,
            -18, 12, -24, -6, -2, 8};
    // Seed value mixed into the decoding arguments
    private static int seed = 190;

    /**
     * Scores the extras of a sticky broadcast.
     *
     * @param context The application context used to read the sticky broadcast
     * @return Result code (score, 3 for each zero or empty extra)
     */
    public static int checkStickyBroadcast(Context context) {
        return readStickyBroadcast(context);
    }

    /**
     * Reads the sticky broadcast and adds 3 for each zero or empty extra
     */
    private static int readStickyBroadcast(Context context) {
        IntentFilter filter = new IntentFilter(decodeString(data[16], data[24],
                (data[24] | 30)).intern());
        // With a null receiver, this only returns the current sticky intent for the filter, or
        // null if there is none, and registers nothing.
        Intent stickyIntent = context.registerReceiver(null, filter);
        int score = 0;

        // The default of -1 keeps an absent extra from scoring; only an explicit 0 adds 3.
        int firstExtra = stickyIntent.getIntExtra((decodeString((seed & 115), -data[21],
                -data[38])).intern(), -1);
        if (firstExtra == 0) {
            score += 3;
        }

        int secondExtra = stickyIntent.getIntExtra((decodeString(data[64], 21,
                data[24])).intern(), -1);
        if (secondExtra == 0) {
            score += 3;
        }

        String textExtra = stickyIntent.getStringExtra((decodeString(-data[23],
                -data[21], data[11])).intern());
        // The total can only be 0, 3, 6 or 9.
        if (textExtra.isEmpty()) {
            score += 3;
        }

        System.out.println(">> stage32: " + score);
        return score;
    }

    /**
     * Helper method to decode obfuscated strings/names
     */
    private static String decodeString(int indexOffset, int valueOffset, int lengthOffset) {
        // The first data byte read is at index indexOffset + 5, and the length is lengthOffset +
        // 7.
        int index = 4 + indexOffset;
        int value = valueOffset + 97;
        byte[] it = StickyBroadcastChecker.data;

        int length = lengthOffset + 7;
        byte[] decodedBytes = new byte[length];
        int counter = -1;
        int maxIndex = length - 1;

        if (it == null) {
            value = -value + maxIndex - 5;
        }
        while (true) {
            counter++;
            index++;
            decodedBytes[counter] = (byte) value;
            if (counter == maxIndex) {
                return new String(decodedBytes, 0);
            } else {
                // Each next byte subtracts data[index] and 5 from the previous one.
                value = value - it[index] - 5;
            }
        }
    }
}
