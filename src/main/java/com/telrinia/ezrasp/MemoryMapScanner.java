package com.telrinia.ezrasp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Returns 10 when a library mapped into the own process contains a decoded marker, and 0
 * otherwise.
 */
class MemoryMapScanner {

    /**
     * Methods/Conditions for Analysis Tools:
     * 1. Check the libraries listed for the own process for suspicious names.
     *
     */

    // Data array for obfuscated names or strings to verify analysis tools.
    private static final byte[] data = {83, -81, 102, -51, -21, 4, -1, 17, 4, 37, -45, 12,
            8, 0, 5, 58, -57, 12, -14, -9, 5, 66, -66, 21, -17, 6, 12, 1, 64, -66,
            1, 22, -14, 2, 5, 20, -16, 18, -62, 1, 6, 15, 55, -59, 15, -12, 0};
    // Seed value kept with the obfuscated data
    private static int seed = 109;

    /**
     * System may have Suspicious Memory Maps: Check for suspicious library
     * entries in a file built from the own process id
     *
     * @return Result code (10 if suspicious libraries found, 0 if not found)
     */
    public static int checkMemoryMaps() {
        return scanMapsFile();
    }

    /**
     * System may have Suspicious Memory Maps
     */
    private static int scanMapsFile() {
        try {
            Set<String> librarySet = new HashSet<>();
            // The file path places this process id between two decoded pieces, so each process
            // reads its own map.
            String path = (decodeString(52, data[27], (data[27] | 32))).intern()
                    + android.os.Process.myPid()
                    + (decodeString(52, data[13], (data[13] | 38)).intern());
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                // Only .so and .jar entries are kept, and the set drops duplicates when one file
                // is mapped more than once.
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    // lastIndexOf gives -1 when a line has no space, so start becomes 0 and the
                    // whole line is kept.
                    int start = line.lastIndexOf(" ") + 1;
                    librarySet.add(line.substring(start));
                }
            }
            reader.close();
            for (String lib : librarySet) {
                if (lib.contains((decodeString(data[13], data[41], -data[18])).intern())) {
                    System.out.println(">> stage26.1: 10");
                    return 10;
                } else if (lib.contains((decodeString(data[11] - 1, data[11] - 1, data[6])).intern())) {
                    System.out.println(">> stage26.2: 10");
                    return 10;
                }
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Helper method to decode obfuscated strings/names
     */
    private static String decodeString(int valueOffset, int lengthOffset, int indexOffset) {
        byte[] it = data;
        // The length is lengthOffset + 5, and each next byte subtracts data[index] and adds 3.
        int start = 99 - valueOffset;
        int index = indexOffset + 4;
        int trailLength = lengthOffset + 5;
        byte[] result = new byte[trailLength];
        int lastIndex = trailLength - 1;
        int position = 0;
        if (it == null) {
            start = index - start + 3;
        }
        while (true) {
            result[position] = (byte) (start);
            if (position == lastIndex) {
                // Each byte becomes one char in 0 to 255; no charset is applied.
                return new String(result, 0);
            }
            index++;
            position++;
            start = start - it[index] + 3;
        }
    }
}
