package com.veldenia.smma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.video.CameraPreview;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SDK's own screens, fed by Robolectric's camera (frames through the preview callback) and
 * audio recorder (PCM through ShadowAudioRecord), with the recognition engine stand-in behind
 * them. A user is a face (a luma pattern) and a voice (tone bursts of one pitch). The screens
 * run in a plain application: they need none of the app's start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecognitionScreensTest {
    static final int WIDTH = 640, HEIGHT = 480, RATE = 16000;

    /** The user in front of the device: face pattern and voice pitch. */
    static volatile boolean faceAcross;
    static volatile double voiceHz;

    Application app;
    ExitReason result;
    File sessionLog;
    int broadcasts;
    /** The log dir the screens' sessions are given; none when null. */
    File logDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RecognizerSessionResult r = intent.getParcelableExtra(RecognizerSessionResult.FIELD_NAME);
                result = r == null ? null : r.getExitReason();
                sessionLog = r == null ? null : r.getSessionLogPath();
                broadcasts++;
            }
        }, filter(EnrollParams.DEFAULT_BROADCAST_NAME, AuthParams.DEFAULT_BROADCAST_NAME));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // 600 ms of voice, then 500 ms of silence
                    boolean speaking = sample % (RATE * 11 / 10) < RATE * 6 / 10;
                    short s = (short) (speaking ? 8000 * Math.sin(2 * Math.PI * voiceHz * sample / RATE) : 0);
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                pause(5);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void enrollmentWizardRunsFromTheStartButtonToASavedEnrollment() {
        enrollAlice();

        File saved = new File(SmmaParams.getDefaultEnrollPath(app), "enrollments");
        MultiEnroller enroller = new MultiEnroller();
        enroller.load(new String[0], saved.getPath());
        assertEquals(Arrays.asList("alice"), Arrays.asList(enroller.getUsers()));
    }

    @Test
    public void plainEnrollmentScreenEnrollsAndBroadcastsItsResultOnce() {
        addFrontCamera();
        grantPermissions();
        faceAcross = true;
        voiceHz = 440;
        ActivityController<EnrollActivity> controller = start(EnrollActivity.class, enrollParams());
        feedUntil(controller.get(), () -> result != null);

        assertEquals(ExitReason.Completed, result);
        // the session's init broadcast goes out under its own name
        assertEquals(1, broadcasts);
    }

    @Test
    public void authenticationCompletesForTheEnrolledUserAndTimesOutForAnother() {
        enrollAlice();

        assertEquals(ExitReason.Completed, authenticate(true, 440));
        assertEquals(ExitReason.TimedOut, authenticate(false, 2000));
    }

    @Test
    public void sessionAbortedByTheUserEndsAborted() {
        addFrontCamera();
        grantPermissions();
        ActivityController<EnrollWizardActivity> controller = start(EnrollWizardActivity.class, enrollParams());
        View startButton = controller.get().findViewById(id("start_btn"));
        feedUntil(controller.get(), () -> startButton.getVisibility() == View.VISIBLE);

        controller.pause();
        feedUntil(controller.get(), () -> result != null);
        assertEquals(ExitReason.Aborted, result);
    }

    @Test
    public void noCameraShowsTheCameraError() {
        grantPermissions();
        ActivityController<EnrollWizardActivity> controller = start(EnrollWizardActivity.class, enrollParams());

        feedUntil(controller.get(), () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(app.getResources().getIdentifier("camera_error", "string", app.getPackageName())),
                message.getText().toString());
    }

    @Test
    public void refusedPermissionEndsTheSessionWithPerms() {
        addFrontCamera();
        ActivityController<EnrollWizardActivity> controller = start(EnrollWizardActivity.class, enrollParams());
        ShadowActivity activity = shadowOf(controller.get());
        feedUntil(controller.get(), () -> activity.getLastRequestedPermission() != null);

        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        feedUntil(controller.get(), () -> result != null);
        assertEquals(ExitReason.Perms, result);
    }

    void enrollAlice() {
        addFrontCamera();
        grantPermissions();
        faceAcross = true;
        voiceHz = 440;
        ActivityController<EnrollWizardActivity> controller = start(EnrollWizardActivity.class, enrollParams());
        View startButton = controller.get().findViewById(id("start_btn"));
        feedUntil(controller.get(), () -> startButton.getVisibility() == View.VISIBLE);

        startButton.performClick();
        feedUntil(controller.get(), () -> result != null);
        assertEquals(ExitReason.Completed, result);
        controller.pause().stop().destroy();
        result = null;
    }

    ExitReason authenticate(boolean across, double hz) {
        faceAcross = across;
        voiceHz = hz;
        result = null;
        AuthParams params = authParams();
        params.setTimeoutMS(1500);
        ActivityController<AuthActivity> controller = start(AuthActivity.class, params);
        feedUntil(controller.get(), () -> result != null);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        return result;
    }

    EnrollParams enrollParams() {
        EnrollParams params = new EnrollParams(app);
        params.setUserId("alice");
        // as EzBio's screens do: Robolectric has no Android keystore for the default encryptor
        params.setEncryptor(null);
        params.setLogDir(logDir);
        return params;
    }

    AuthParams authParams() {
        AuthParams params = new AuthParams(app);
        params.setEncryptor(null);
        params.setLogDir(logDir);
        return params;
    }

    <A extends Activity> ActivityController<A> start(Class<A> screen, SmmaParams<?> params) {
        Intent intent = new Intent(app, screen).putExtra(SmmaParams.FIELD_NAME, params);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Runs the main looper and feeds a frame of the current user to the camera, if one is open,
     * until the condition holds (at most 60 s).
     */
    void feedUntil(Activity activity, Condition condition) {
        CameraPreview preview = activity.findViewById(id("camera_view"));
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Camera camera = preview == null ? null : preview.getCamera();
            if (camera != null) {
                shadowOf(camera).invokePreviewCallback(frame(faceAcross));
            }
            pause(10);
        }
    }

    /** An NV21 frame: a luma ramp across (one face) or down (another), with a little noise. */
    static byte[] frame(boolean across) {
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        long noise = System.nanoTime();
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                noise = noise * 6364136223846793005L + 1442695040888963407L;
                int ramp = across ? x * 180 / WIDTH : y * 180 / HEIGHT;
                data[y * WIDTH + x] = (byte) (40 + ramp + (int) ((noise >>> 60) & 3));
            }
        }
        Arrays.fill(data, WIDTH * HEIGHT, data.length, (byte) 128);
        return data;
    }

    void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
    }

    void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    interface Condition {
        boolean holds();
    }
}
