package com.telrinia.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.barcode.BarcodeCaptureActivity;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.manager.EzAccountManager;
import com.telrinia.android.eztoken.utils.HttpURLConnectionUtil;
import com.telrinia.android.eztoken.utils.KeystoreUtil;
import com.telrinia.android.eztoken.utils.TokenUtil;
import com.telrinia.gateway.GatewayStandIn;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.database.EzAccountStore;
import com.telrinia.sdk.eztoken.log.EzTokenLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app as a user meets it: started through its manifest (the clean-phone host, then the
 * launcher), with the user's hands on its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<HomeActivity> home;
    /** The gateway stand-in, for the tests that start one; stopped after each test. */
    protected GatewayStandIn gateway;

    /** Starts the launcher activity the manifest names, as the system does from the home screen. */
    @Before
    @SuppressWarnings("unchecked")
    public void startApp() throws Exception {
        beforeStart();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<HomeActivity> launcher = (Class<HomeActivity>) Class.forName(launch.getComponent().getClassName());
        home = Robolectric.buildActivity(launcher, launch).setup();
        waitFor(() -> home.get().findViewById(id("account_list")) != null);
    }

    /** What the device holds before the app starts (permissions, camera, ...). */
    protected void beforeStart() throws Exception {
    }

    @After
    public void stopGateway() {
        if (gateway != null) gateway.stop();
    }

    /** The process ends: the app's singletons, which keep this test's context, go with it. */
    @After
    public void endProcess() throws IllegalAccessException {
        for (Class<?> type : new Class<?>[] {AppDataManager.class, EzAccountManager.class, TokenUtil.class, KeystoreUtil.class,
                HttpURLConnectionUtil.class, EzAccountStore.class, EzTokenLogger.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    protected int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    protected String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /**
     * Opens each screen the app starts, as the system would, until it starts one of that class;
     * the home screen (singleTask) gets its intent as a new intent.
     */
    protected Activity followTo(Class<? extends Activity> target) {
        while (true) {
            Activity opened;
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent next = shadowOf(app).getNextStartedActivity();
            String name = next.getComponent().getClassName();
            if (name.equals(HomeActivity.class.getName())) {
                home.newIntent(next);
                opened = home.get();
            } else {
                try {
                    opened = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            if (name.equals(target.getName())) return opened;
        }
    }

    /**
     * Google's push service, which the host stands in for: the message goes to the app as the
     * broadcast its receiver listens for, and the service the receiver starts runs as the system
     * would run it.
     */
    protected Service deliverPush(String message) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        try {
            return Robolectric.buildService(Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start)
                    .create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A token activated offline for that user of group 7 with that access type, saved as the
     * activation screen saves it; its key in the app's account list.
     */
    protected String addToken(String user, int accessType) {
        try {
            String alias = string("sdkKeystoreAlias");
            String serial = EzTokenSDK.generateSerialNumber();
            EzTokenSDK.activateOfflineToken(serial, "activation-code", "7", user, "Demo Bank", accessType);
            EzAccountManager accounts = EzAccountManager.getInstance(app);
            return accounts.persistEzAccount(accounts.getNumOfAccounts() + 1, user, "7", "Demo Bank", serial,
                    EzTokenSDK.getEzTokenAccount(serial, alias), 2);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private final Map<Activity, ShadowActivity.IntentForResult> forResult = new HashMap<>();

    /** Opens the screen the caller started for a result, as the system does. */
    protected Activity openForResult(Activity caller) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(app).getNextStartedActivity(); // the same start, off the list followTo reads
        try {
            Activity opened = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup().get();
            forResult.put(opened, started);
            return opened;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Once the screen opened for a result has finished, hands its result to the caller. */
    protected void returnResult(Activity caller, Activity screen) {
        waitFor(screen::isFinishing);
        shadowOf(caller).receiveResult(forResult.remove(screen).intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The gateway stand-in on this machine, and a back camera the app may use. */
    protected GatewayStandIn startGatewayWithCamera() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        return GatewayStandIn.start();
    }

    /** Add button, OK on the first-time hint; the scanner the home screen starts. */
    protected BarcodeCaptureActivity openScanner() {
        shownView(home.get().getWindow().getDecorView(), id("addAccountBtn")).performClick();
        Dialog hint = ShadowDialog.getLatestDialog();
        if (hint != null && hint.isShowing()) hint.findViewById(id("btnPositive")).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, next).setup().get();
    }

    /** Holds the QR code of that text in front of the scanner's camera: one NV21 preview frame. */
    protected static void showQrToCamera(Activity scanner, String text) throws Exception {
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The first account row's service name and user id. */
    protected List<String> rowTexts() {
        ListView list = home.get().findViewById(id("account_list"));
        View row = list.getAdapter().getView(0, null, list);
        return Arrays.asList(((TextView) row.findViewById(id("grpRowTxt"))).getText().toString(),
                ((TextView) row.findViewById(id("usrRowTxt"))).getText().toString());
    }

    protected String alertText(String view) {
        Dialog dialog = shownDialog(view);
        return dialog == null ? null : ((TextView) dialog.findViewById(id(view))).getText().toString();
    }

    /**
     * The newest dialog that shows and holds that view (the progress overlay, made on its own
     * thread, may come after it).
     */
    protected Dialog shownDialog(String view) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id(view)) != null) return dialogs.get(i);
        }
        return null;
    }

    /** The six-digit password on the dialog that shows it, if one shows. */
    protected String otpShown() {
        Dialog dialog = otpDialog();
        return dialog == null ? null : otpIn(dialog);
    }

    /** The dialog that shows a password (the progress overlay, made on its own thread, may come after it). */
    protected Dialog otpDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && otpIn(dialog) != null) return dialog;
        }
        return null;
    }

    private static String otpIn(Dialog dialog) {
        List<TextView> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        for (TextView text : texts) {
            if (text.getText().toString().matches("\\d{6}")) return text.getText().toString();
        }
        return null;
    }

    protected static void collectTexts(View view, List<TextView> texts) {
        if (view instanceof TextView) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    protected static View shownView(View view, int id) {
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper (and its clock) while the app's worker threads and the gateway work. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
