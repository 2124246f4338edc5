package com.telrinia.ezbio.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the payload needs no initialised SDK and no app start-up
public class EzBioSDKTest {

    @Test
    public void biometricPayloadIsANewEncEnvelopeOfAesDataAndAnRsaWrappedKey() throws Exception {
        String[] serials = {"1234567890123456"};
        String first = EzBioSDK.getBiometricDataPayload("Security", "push-id", serials, "FV", "hash=").replace("\n", "");
        String second = EzBioSDK.getBiometricDataPayload("Security", "push-id", serials, "FV", "hash=").replace("\n", "");

        Matcher envelope = Pattern.compile("enc\\{([A-Za-z0-9+/=]+),([A-Za-z0-9+/=]+)\\}").matcher(first);
        assertTrue(first, envelope.matches());
        // AES/CBC blocks of the JSON, then the key wrapped for the embedded certificate's 2048-bit RSA key
        assertEquals(0, Base64.decode(envelope.group(1), Base64.DEFAULT).length % 16);
        assertEquals(256, Base64.decode(envelope.group(2), Base64.DEFAULT).length);
        assertNotEquals(first, second);
    }
}
