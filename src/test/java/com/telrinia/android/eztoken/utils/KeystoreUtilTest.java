package com.telrinia.android.eztoken.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class KeystoreUtilTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final KeystoreUtil keystore = KeystoreUtil.getInstance(app);

    @Test
    public void appStartMakesTheKeysThatSecureAndValidateThePin() {
        assertTrue(keystore.isKeystoreInitialized(app));
        keystore.securePIN(app, "135790".getBytes(UTF_8));
        assertTrue(keystore.validatePIN(app, "135790"));
        assertFalse(keystore.validatePIN(app, "135791"));
    }

    @Test
    public void dataLongerThanOneBlockRoundTrips() {
        byte[] data = new byte[400];
        new Random(7).nextBytes(data);
        assertArrayEquals(data, keystore.decryptData(app, keystore.encryptData(app, data)));
    }
}
