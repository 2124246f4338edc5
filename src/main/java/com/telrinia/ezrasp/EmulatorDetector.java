package com.telrinia.ezrasp;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Returns 10 only when at least 5 property probes hit and one known file also exists.
 */
class EmulatorDetector {

    private static final byte[] data = {31, 65, 20, 54, 3, 65, -52, -13, 0, -5,
            7, -2, 11, -1, -13, -1, 19, -1, 52, -70, 0, 30, 9, -18, -25, 64, 2,
            16, -17, 17, -9, -6, 16, 54, -51, -13, 10, -14, 3, 6, 5, 5, -25, 64,
            2, 8, -68, 15, 12, -8, -8, 71, -69, 13, 56, -62, 9, -1, 5, -5, -1,
            -9, -5, 10, -11, -5, 12, -8, -8, 71, -58, -15, 73, -63, 12, -8, -5,
            3, 6, -20, 6, -5, 5, -11, 70, -69, -3, 19, 53, -67, 12, -8, -8, 72,
            -67, -2, 3, -1, -3, 16, -17, 17, -9, -6, 16, 54, -70, 0, 30, 9, -18,
            -25, 64, 2, 8, -68, 15, 2, -9, 9, -13, 9, 6, 7, 3, -3, -1, -8, 9,
            -5, 5, -11, 70, -69, -3, 19, 53, -67, 12, -8, -8, 17, -13, 10, -14,
            3, 6, 5, 54, -65, -4, 69, -37, -38, 6, -1, 15, -8, 29, -34, 3, -1,
            11, -13, -2, 11, 4, -14, -8, 3, 8, -2, -3, -10, 11, -5, 5, -11, 70,
            -70, 0, 30, 9, -18, -25, 64, 2, 8, -68, 15, 16, -17, 17, -9, -6, 16,
            54, -72, 20, -13, -9, 64, 2, 8, -68, 15, -5, 5, -11, 70, -72, 20,
            -13, -9, 64, 2, 8, -68, 15, 64, 2, 8, -66, -2, 3, -1, 12, -8, -8,
            71, -69, 13, 56, -56, 5, -10, 6, 6, -4, 2, -12, 8, -13, 17, -13, -1,
            19, -1, 52, -72, 20, -13, -9, 64, 2, 15, -7, 3, 65, -52, -13, 0, -5,
            8, -3, 14, -3, -1, -13};
    /**
     * Value mixed into some of the decoding arguments.
     */
    private static int seed = 70;

    /**
     * Detect if the application is running on an emulator device.
     *
     * @param context Application context for system property access
     */

    public static int checkEmulator(Context context) {
        // Check emulator through system properties
        return checkSystemProperties(context);
    }

    /**
     * Detect if the application is running on an emulator device.
     * This Stage uses System Properties Analysis.
     */
    private static int checkSystemProperties(Context context) {
        // Define system properties to check
        PropertyProbe[] probes = {
                new PropertyProbe((decodeString(data[53], 128, data[47]))
                        , null),
                new PropertyProbe((decodeString(data[45], 176, data[47]))
                        , null),
                new PropertyProbe((decodeString(data[12], (data[12] | 180), data[10]))
                        , null),
                new PropertyProbe((decodeString(data[45], data[0], data[10]))
                        , null),
                new PropertyProbe((decodeString(data[45], 209, data[10]))
                        , null),
                new PropertyProbe((decodeString(data[265], data[8], data[39]))
                        , (decodeString(data[2], 134, data[4]))),
                new PropertyProbe((decodeString(data[27], (data[27] | 237),
                        data[39])),
                        (decodeString(data[2], 134, data[4]))),
                new PropertyProbe(("ro.hardware")
                        , (decodeString(data[16], 89, data[29]))),
                new PropertyProbe(("ro.kernel.android.qemud")
                        , null),
                new PropertyProbe(("ro.kernel.qemu.gles")
                        , null),
                new PropertyProbe(("ro.kernel.qemu")
                        , ("1")),
                new PropertyProbe(("ro.product.device")
                        , (decodeString(data[2], (seed << 1), data[29]))),
                new PropertyProbe(("ro.product.model")
                        , (decodeString(24, data[26], data[40]))),
                new PropertyProbe(("ro.product.name")
                        , (decodeString(24, data[26], data[40]))),
                new PropertyProbe(("ro.serialno")
                        , null)
        };
        // Each probe adds at most 1, because the two conditions differ on expectedValue being
        // null; the largest total is 15.
        int c = 0;

        /* Count the system properties that point to an emulator */
        for (PropertyProbe item : probes) {
            String value = readSystemProperty(context, item.name);
            // A probe with no expected value counts whenever the read returns a non-empty value.
            if (item.expectedValue == null && value != null && !value.isEmpty()) {
                c++;
            }
            // contains makes this a substring match, so a longer value that holds the expected
            // text still counts.
            if (item.expectedValue != null && value != null && value.contains(item.expectedValue)) {
                c++;
            }
        }

        /* Check for emulator files */
        if (c >= 5 && checkEmulatorFiles()) {
            System.out.println(">> stage27: 10");
            return 10;
        }

        return 0;
    }

    /**
     * Reads the system property.
     */
    private static String readSystemProperty(Context context, String name) {
        try {
            ClassLoader classLoader = context.getClassLoader();
            // The class is found by a decoded name through the context's class loader, and its
            // get(String) is called reflectively.
            Class<?> systemProperties = classLoader.loadClass(decodeString(data[8], (data[8] | 115), 23));
            Method getMethod = systemProperties.getMethod(("get"), String.class);

            Object[] params = new Object[1];
            params[0] = name;
            // The Class object is passed as the receiver, so this only works when get is static.
            return (String) getMethod.invoke(systemProperties, params);

        } catch (final Exception ex) {
            // Property could not be read
        }
        // Any reflection failure yields null, and no probe counts a null value.
        return null;
    }

    /**
     * Check for emulator-specific files
     */
    private static boolean checkEmulatorFiles() {
        String[] knownFiles = {(decodeString(data[40], seed | 160, data[4])), (decodeString(data[16], -data[153], data[8])),
                (decodeString(data[45], (data[45] | 150), data[4])), (decodeString(data[12], 82, data[47])),
                (decodeString(data[53], 243, -data[23])),
                (decodeString(data[47], data[53], -data[23])),
                (decodeString(data[53], -data[34], data[47])),
                (decodeString(data[36], -data[89], data[4]))};
        // Returns true at the first path that exists; the remaining paths are not checked.
        for (String file : knownFiles) {
            if (new File(file).exists())
                return true;
        }
        return false;
    }

    /**
     * Method to decode obfuscated strings
     */
    private static String decodeString(int baseValue, int byteKey, int singleByte) {
        // The length is 27 - baseValue, and data is read from 257 - byteKey upward; byteKey 128
        // therefore starts at index 129.
        int endPoint = 120 - singleByte;
        singleByte = 257 - byteKey;
        byte[] sourceArray = data;
        int l = 27 - baseValue;
        byte[] outputArray = new byte[l];
        int lastIdx = l - 1, index = 0;
        if (sourceArray == null) {
            endPoint = (-endPoint + lastIdx);
            singleByte++;
        }
        while (true) {
            outputArray[index] = (byte) (endPoint + 0);
            if (index == lastIdx) {
                return new String(outputArray, 0).intern();
            }
            // Each next char subtracts the data byte at the current read index from the previous
            // char.
            endPoint = (-sourceArray[singleByte] + endPoint) + 0;
            index++;
            singleByte++;
        }
    }

    /**
     * Property information holder class
     */
    static class PropertyProbe {
        public String name;
        public String expectedValue;

        public PropertyProbe(String name, String expectedValue) {
            this.name = name;
            this.expectedValue = expectedValue;
        }
    }
}
