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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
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
