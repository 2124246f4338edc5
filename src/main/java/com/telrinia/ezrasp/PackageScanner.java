package com.telrinia.ezrasp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Returns 10 on the first installed application whose package name matches a decoded name, a
 * decoded segment or the pattern below, and 0 otherwise.
 */
class PackageScanner {

    /**
     * Methods/Conditions for Malicious Package:
     * 1. Get installed packages on device and check suspicious names.
     *
     */

    // Data array for obfuscated names or strings to verify suspicious
    // packages or device conditions.
    private static final byte[] data = {2, 105, 38, -8, 11, -3, -64, 68, -19, 19,
            -4, -10, 1, -62, 68, 1, -20, 16, 0, -3, -18, 18, -16, 11, -10, -6,
            -4, 11, -3, -64, 51, 9, 8, -17, 13, 0, -20, 1, 7, 7, 0, -56, 67, -4,
            -14, 19, -73, 50, 12, -11, 13, -4, -7, -6, -55, 73, -9, -2, 3, -15,
            -2, -55, 58, 4, 4, 0, -20, 10, -1, -8, 12, 11, -3, -64, 56, 7, -1,
            -9, 4, -8, -56, 50, 12, -11, 13, -4, -7, -6, -55, 61, -12, 19, -8,
            -12, 4, -4, 12, -69, 61, -12, 23, -11, 5, -2, -2, -70, 56, -3, 8, 10,
            -13, 1, 4, -12, 5, -2};
    // Seed value mixed into the decoding arguments
    private static int seed = 184;

    /**
     * System may have Suspicious Packages: Check using decoded package names
     *
     * @param context The application context to access package manager
     * @return Result code (10 if suspicious package found, 0 if not)
     */
    public static int checkInstalledPackages(Context context) {
        return scanPackages(context);
    }

    /**
     * System may have Suspicious Packages
     */
    private static int scanPackages(Context context) {
        boolean packageFound = false;
        PackageManager packageManager = context.getPackageManager();
        // GET_META_DATA is passed, but only packageName is read from each entry.
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : applications) {
            // Whole-name checks use equals, so they are case-sensitive and need an exact match.
            if (info.packageName.equals(decodeString(-data[44], data[12], (data[12] | 30)))) {
                System.out.println(">> stage25.1: 10" + info.packageName);
                return 10;
            } else if (info.packageName.equals(decodeString(26, data[18], data[42]))) {
                System.out.println(">> stage25.2: 10" + info.packageName);
                return 10;
            } else {
                // Pattern.quote is needed because split takes a regex, and a bare "." would match
                // every character and leave no parts.
                for (String part : info.packageName.split(Pattern.quote("."))) {
                    // Unlike the whole-name checks, each dot-separated segment is compared
                    // ignoring case.
                    if (part.equalsIgnoreCase(decodeString(41, data[58], (seed & 116)))) {
                        packageFound = true;
                    }
                    // The flag is only set inside this loop, so the scan stops with 10 at the
                    // first matching segment.
                    if (packageFound) {
                        return 10;
                    }
                }
                if (info.packageName.equals(decodeString(data[18], data[18], data[18]))) {
                    System.out.println(">> stage25.4: 10" + info.packageName);
                    return 10;
                } else if (info.packageName.equals(decodeString((seed & 96), data[18], (data[18] | 44)))) {
                    System.out.println(">> stage25.5: 10" + info.packageName);
                    return 10;
                } else if (Pattern.compile("(com\\.bignox\\.app)+").matcher(info.packageName).find()) {
                    System.out.println("=>> stage25.6: 10 [" + info.packageName + "]");
                    return 10;
                }
            }
        }
        // 0 means every installed application passed every check.
        return 0;
    }

    /**
     * Helper method to decode obfuscated strings/names
     */
    private static String decodeString(int lengthOffset, int valueOffset, int indexOffset) {
        // Output length is 46 minus lengthOffset, so lengthOffset 26 gives 20 bytes; each later
        // byte adds data[index] + 1 to the one before it.
        int size = 46 - lengthOffset;
        int index = 70 - indexOffset;
        byte[] it = PackageScanner.data;
        int value = 99 + valueOffset;

        byte[] result = new byte[size];
        int position = 0;
        int maxIndex = size - 1;

        if (it == null) {
            value = value + index + 1;
        }
        while (true) {
            index++;
            result[position] = (byte) value;
            if (position == maxIndex) {
                // String(byte[], int) with hibyte 0 maps each byte to one char in 0 to 255 without
                // a charset; intern makes equal results share one instance.
                return new String(result, 0).intern();
            } else {
                position++;
                value = value + it[index] + 1;
            }
        }
    }
}
