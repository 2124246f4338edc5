package com.veldenia.datalogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class DataLoggingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the intent just sent to DataLoggingService to its end on the service thread, and gives
     * the action of the next intent the service sent, or null.
     */
    private String runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DataLoggingService.class.getName(), intent.getComponent().getClassName());
        assertEquals(AbstractDataLoggingService.ActionName.AddFolderToQueue.toString(), intent.getAction());
        ServiceController<DataLoggingService> controller = Robolectric.buildService(DataLoggingService.class, intent).create().startCommand(0, 1);
        shadowOf(controller.get().getHandler().getLooper()).idle();
        controller.destroy();
        Intent next = shadowOf(app).getNextStartedService();
        return (next == null) ? null : next.getAction();
    }

    private File queued(String queue, String name) {
        return new File(new File(DataLoggingService.getQueuesDir(app), queue), name);
    }

    private static File write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    @Test
    public void filesLandInTheirQueueMovedOrCopiedWithImagesCompressed() throws Exception {
        File session = new File(app.getCacheDir(), "smmaLogs/session1");
        write(new File(session, "session.json"), "{}");
        File image = new File(session, "images/img0.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File enrollment = write(new File(app.getFilesDir(), "user1.dat"), "enrollment");
        File media = write(new File(app.getFilesDir(), "media"), "media");

        // each queued folder asks the service to go on uploading
        String continueUpload = AbstractDataLoggingService.ActionName.ContinueUpload.toString();
        DataLoggingService.moveFileToQueue(app, DataLoggingService.QUEUE_AUTH, session, "auth1");
        assertEquals(continueUpload, runStartedService());
        DataLoggingService.copyFileToQueue(app, DataLoggingService.QUEUE_ENROLL, enrollment, "enroll1");
        assertEquals(continueUpload, runStartedService());
        DataLoggingService.addFilesToQueue(app, DataLoggingService.QUEUE_ENROLLMENTS, new File[]{enrollment, media}, "enroll1", false, null);
        assertEquals(continueUpload, runStartedService());

        File auth = queued(DataLoggingService.QUEUE_AUTH, "auth1");
        assertFalse(session.exists());
        assertEquals("{}", FileUtils.readFileToString(new File(auth, "session.json"), StandardCharsets.UTF_8));
        assertFalse(new File(auth, "images/img0.png").exists());
        assertEquals(8, BitmapFactory.decodeFile(new File(auth, "images/img0.jpg").getPath()).getWidth());

        assertTrue(enrollment.exists() && media.exists());
        assertTrue(new File(queued(DataLoggingService.QUEUE_ENROLL, "enroll1"), "user1.dat").exists());
        assertEquals(2, queued(DataLoggingService.QUEUE_ENROLLMENTS, "enroll1").list().length);
    }

    @Test
    public void withLoggingOffNothingIsQueuedAndTheSessionIsReportedIgnored() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(DataLoggingService.PREF_ENABLED, false).commit();
        final List<String> ignored = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ignored.add(intent.getStringExtra("sessionName"));
            }
        }, new IntentFilter("com.veldenia.smma.logging.ignored"));
        File log = write(new File(app.getCacheDir(), "log.txt"), "log");

        DataLoggingService.moveFileToQueue(app, DataLoggingService.QUEUE_AUTH, log, "auth2");
        assertNull(runStartedService());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[auth2]", ignored.toString());
        assertTrue(log.exists());
        assertFalse(queued(DataLoggingService.QUEUE_AUTH, "auth2").exists());
    }
}
