package com.telrinia.ezbio.android.sdk.utils;

import java.security.SecureRandom;

/**
 * Random key material for the SDK's AES keys and IVs.
 */
public class AesCbcWithIntegrity {

    /**
     * Generates the given number of random bytes.
     */
    public static byte[] generateRandomBytes(int sizeInBytes) {
        byte[] bytes = new byte[sizeInBytes];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * Fixes for the SecureRandom flaw of Android 4.3 and older (API 18). Every Android version this
     * app runs on (API 23 and later) has the fix built in, so there is nothing left to install.
     */
    public static final class PrngFixes {

        public static void apply() {
        }
    }
}
