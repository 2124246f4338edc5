package com.veldenia.smma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** EzBioSDK's answers about a user that the recognition screens enrolled, driven as RecognitionScreensTest drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EzBioEnrolledUserTest {
    final RecognitionScreensTest screens = new RecognitionScreensTest();

    @Before
    public void setUp() {
        screens.setUp();
    }

    @After
    public void tearDown() {
        screens.tearDown();
    }

    @Test
    public void withTheLicenceExpiredEzBioGivesNoEnrolmentOrHashForAnEnrolledUser() throws Exception {
        // where EzBio's enrolment screen keeps a face and voice enrolment of "alice"
        File enrollment = new File(new File(SmmaParams.getDefaultEnrollPath(screens.app), "enrollments"), "alice3");
        enrollment.getParentFile().mkdirs();
        EnrollParams params = screens.enrollParams();
        params.setEnrollmentStore(new FileEnrollmentStore(enrollment));
        screens.addFrontCamera();
        screens.grantPermissions();
        RecognitionScreensTest.faceAcross = true;
        RecognitionScreensTest.voiceHz = 440;
        ActivityController<EnrollWizardActivity> controller = screens.start(EnrollWizardActivity.class, params);
        View startButton = controller.get().findViewById(screens.id("start_btn"));
        screens.feedUntil(controller.get(), () -> startButton.getVisibility() == View.VISIBLE);
        startButton.performClick();
        screens.feedUntil(controller.get(), () -> screens.result != null);
        assertEquals(ExitReason.Completed, screens.result);
        assertTrue(enrollment.length() > 0);

        // EzBioSDK.init refuses the expired engine, so neither call reads the file
        assertThrows(Exception.class, () -> EzBioSDK.init(screens.app));
        assertFalse(EzBioSDK.isUserEnrolled("alice", 8961));
        assertNull(EzBioSDK.getBiometricHash("alice", 8961));
    }
}
