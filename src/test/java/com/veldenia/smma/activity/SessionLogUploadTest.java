package com.veldenia.smma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.veldenia.datalogging.AbstractDataLoggingService;
import com.veldenia.datalogging.DataLoggingService;
import com.veldenia.smma.datalogging.DataLogger;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * The recognition screens run with data logging on (the default log dir, as EzBio's screens give
 * it) while a DataLogger listens for their results, as an app that uploads its session logs has
 * it; the queueing the logger asks DataLoggingService for is then run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, shadows = SessionLogUploadTest.ConfiguredIdentityPool.class,
        instrumentedPackages = "com.veldenia.datalogging")
public class SessionLogUploadTest {
    final RecognitionScreensTest screens = new RecognitionScreensTest();
    DataLogger logger;

    @Before
    public void setUp() {
        screens.setUp();
    }

    @After
    public void tearDown() {
        screens.tearDown();
        if (logger != null) {
            logger.destroy();
        }
    }

    @Test
    public void authenticationLogIsQueuedUnderTheSessionsName() {
        screens.enrollAlice();
        screens.logDir = SmmaParams.getDefaultLogDir(screens.app);
        logger = new DataLogger(screens.app);

        // alice's face with another voice: the face authenticates, so its frames are logged
        assertEquals(ExitReason.Completed, screens.authenticate(true, 2000));
        assertEquals(screens.logDir, screens.sessionLog.getParentFile());
        runQueueing();

        // moved, its frames as JPEG
        File queued = queued(DataLoggingService.QUEUE_AUTH);
        assertFalse(screens.sessionLog.exists());
        assertEquals(RecognitionScreensTest.WIDTH, BitmapFactory.decodeFile(new File(queued, "images/frame_0000.jpg").getPath()).getWidth());
    }

    @Test
    public void completedEnrollmentQueuesItsEnrollmentFilesWithoutAnAuthState() {
        screens.logDir = SmmaParams.getDefaultLogDir(screens.app);
        logger = new DataLogger(screens.app);
        screens.enrollAlice();
        runQueueing();

        // the engine keeps no auth state, so the enrolment and its media go, copied
        String[] queued = queued(DataLoggingService.QUEUE_ENROLLMENTS).list();
        Arrays.sort(queued);
        assertEquals("[enroll_media, enrollments]", Arrays.toString(queued));
        assertTrue(new File(SmmaParams.getDefaultEnrollPath(screens.app), "enrollments").isFile());
    }

    File queued(String queue) {
        return new File(new File(DataLoggingService.getQueuesDir(screens.app), queue), screens.sessionLog.getName());
    }

    /** Runs each queueing intent sent to DataLoggingService to its end on the service thread. */
    void runQueueing() {
        Intent intent;
        while ((intent = shadowOf(screens.app).getNextStartedService()) != null) {
            if (AbstractDataLoggingService.ActionName.AddFolderToQueue.toString().equals(intent.getAction())) {
                ServiceController<DataLoggingService> controller = Robolectric.buildService(DataLoggingService.class, intent).create().startCommand(0, 1);
                shadowOf(controller.get().getHandler().getLooper()).idle();
                controller.destroy();
            }
        }
    }

    /** The Amazon Cognito identity pool an app that uploads its logs configures. */
    @Implements(DataLoggingService.class)
    public static class ConfiguredIdentityPool extends ShadowService {
        @Implementation
        protected static String getAwsIdentityPool(Context context) {
            return "us-east-1:11111111-2222-3333-4444-555555555555";
        }
    }
}
