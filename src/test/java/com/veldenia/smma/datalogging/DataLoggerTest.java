package com.veldenia.smma.datalogging;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLoggerTest {

    @Test(expected = IllegalArgumentException.class)
    public void refusesWithoutAnIdentityPool() {
        new DataLogger(RuntimeEnvironment.getApplication());
    }
}
