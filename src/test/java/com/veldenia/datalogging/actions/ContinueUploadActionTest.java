package com.veldenia.datalogging.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amazonaws.mobileconnectors.s3.transfermanager.MultipleFileUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.veldenia.datalogging.AbstractDataLoggingService;
import com.veldenia.datalogging.DataLoggingService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContinueUploadActionTest {
    @Test
    public void uploadRunsThroughTheTransferManagerAndKeepsWhatItCouldNotSend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File queued = new File(DataLoggingService.getQueuesDir(app), DataLoggingService.QUEUE_AUTH + "/auth1/session.json");
        FileUtils.writeStringToFile(queued, "{}", StandardCharsets.UTF_8);
        DataLoggingService service = Robolectric.buildService(DataLoggingService.class).create().get();
        ContinueUploadAction action = new ContinueUploadAction(service);

        action.onHandleIntent(new Intent(AbstractDataLoggingService.ActionName.ContinueUpload.toString()));
        MultipleFileUpload upload = action._currUpload;
        assertNotNull(upload);
        // no identity pool: the transfer fails before a request is sent
        assertEquals("no Amazon Cognito identity pool configured", upload.waitForException().getMessage());
        shadowOf(service.getHandler().getLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Transfer.TransferState.Failed, upload.getState());
        assertNull(action._currUpload);
        assertNotNull(action._retryTimer);
        assertEquals("{}", FileUtils.readFileToString(queued, StandardCharsets.UTF_8));
        assertNull(shadowOf(app).getNextStartedService());
        action.stopRetryTimer();
    }
}
