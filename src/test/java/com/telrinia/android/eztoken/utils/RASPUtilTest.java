package com.telrinia.android.eztoken.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telrinia.host.CleanPhoneApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RASPUtilTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void cleanPhoneIsSecure() {
        assertTrue(RASPUtil.getInstance(app).isDeviceEnviromentSecure(app));
    }

    @Test
    public void rootedPhoneAndEmulatorAreRefused() {
        ShadowBuild.setTags("test-keys");
        assertFalse(RASPUtil.getInstance(app).isDeviceEnviromentSecure(app));

        ShadowBuild.setTags("release-keys");
        CleanPhoneApplication.setSystemFeatures(app, false);
        assertFalse(RASPUtil.getInstance(app).isDeviceEnviromentSecure(app));
    }
}
