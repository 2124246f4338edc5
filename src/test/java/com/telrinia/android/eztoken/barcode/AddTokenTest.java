package com.telrinia.android.eztoken.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.ProcessingActivity;
import com.telrinia.android.eztoken.handlers.QrCodeScanHandler;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.manager.EzAccountManager;
import com.telrinia.android.eztoken.utils.HttpURLConnectionUtil;
import com.telrinia.android.eztoken.utils.KeystoreUtil;
import com.telrinia.android.eztoken.utils.TokenUtil;
import com.telrinia.sdk.eztoken.database.EzAccountStore;
import com.telrinia.sdk.eztoken.log.EzTokenLogger;
import com.telrinia.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Adding a token as a user does it: home screen, add button, the first-time hint, the scanner
 * (camera granted, its shadow fed a frame that shows the QR code), then the app's own screens,
 * against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AddTokenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayStandIn gateway;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayStandIn.start();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> home.get().findViewById(id("account_list")) != null);
    }

    /** The process ends: the app's singletons, which keep this test's context, go with it. */
    @After
    public void tearDown() throws IllegalAccessException {
        gateway.stop();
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

    @Test
    public void onlineActivationShowsTheTokenWithTheGatewaysOtp() throws Exception {
        scan(openScanner(), gateway.activationQr("Alice", "7", "Demo Bank", 0, 1));
        followTo(HomeActivity.class);

        assertEquals(Arrays.asList("Demo Bank", "Alice"), rowTexts());

        long before = System.currentTimeMillis();
        ListView list = home.get().findViewById(id("account_list"));
        list.getAdapter().getView(0, null, list).findViewById(id("optionsBtn")).performClick();
        waitFor(() -> otpShown() != null);
        String serial = gateway.serials("Alice").get(0);
        String otp = otpShown();
        assertTrue(otp.equals(gateway.otp(serial, before)) || otp.equals(gateway.otp(serial, System.currentTimeMillis())));
    }

    @Test
    public void activationAskingForFingerprintRegistersThePushTokenWithTheGateway() throws Exception {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);

        scan(openScanner(), gateway.activationQr("Bob", "7", "Demo Bank", 5, 1));
        followTo(HomeActivity.class);

        SharedPreferences settings = app.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        waitFor(() -> settings.getBoolean("gcmTokenAlreadyRegistered", false));
        assertEquals(settings.getString("gcmToken", null), gateway.pushToken(AppDataManager.getInstance(app).getPushID()));
    }

    @Test
    public void offlineActivationShowsSerialAndRegistrationCodeAndSavesTheToken() throws Exception {
        BarcodeCaptureActivity scanner = openScanner();
        // the online/offline choice is switched off in this build; offline is the handler's type 1
        new QrCodeScanHandler(scanner).parseActivationQRCode(gateway.activationQr("Carol", "7", "Demo Bank", 0, 1), 1);
        Activity processing = followTo(ProcessingActivity.class);
        waitFor(() -> processing.findViewById(id("regTxt")) != null);

        assertTrue(((TextView) processing.findViewById(id("snTxt"))).getText().toString().matches("\\d{16}"));
        assertTrue(((TextView) processing.findViewById(id("regTxt"))).getText().toString().matches("\\d{6}"));
        processing.findViewById(id("okBtn")).performClick();
        ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick();
        followTo(HomeActivity.class);
        assertEquals("Carol", rowTexts().get(1));
    }

    @Test
    public void otpauthQrMakesAnOathToken() throws Exception {
        String uri = "otpauth://totp/Example:dave@example.com?secret=JBSWY3DPEHPK3PXP&issuer=Example";
        // the token names no gateway, so its push registration goes to the app's default one: set to the stand-in
        AppDataManager.getInstance(app).setGatewayURL(gateway.url());
        scan(openScanner(), Base64.encodeToString(uri.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        followTo(HomeActivity.class);
        assertEquals(Arrays.asList("Example", "dave@example.com"), rowTexts());
    }

    @Test
    public void scanningTheSameAccountAgainShowsAccountExists() throws Exception {
        scan(openScanner(), gateway.activationQr("Erin", "7", "Demo Bank", 0, 1));
        followTo(HomeActivity.class);

        scan(openScanner(), gateway.activationQr("Erin", "7", "Demo Bank", 0, 1));
        followTo(ProcessingActivity.class);
        waitFor(() -> string("alert_account_exits_msg").equals(alertText("tvMessage")));
        ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick();
        followTo(HomeActivity.class);
        assertEquals(1, ((ListView) home.get().findViewById(id("account_list"))).getAdapter().getCount());
    }

    @Test
    public void qrThatIsNotAnActivationCodeShowsTheInvalidQrAlert() throws Exception {
        scan(openScanner(), "https://www.example.com/");
        waitFor(() -> string("scan_invalid_qr_alert_title").equals(alertText("tvTitle")));
    }

    @Test
    public void withoutNetworkTheConnectionAlertShows() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        scan(openScanner(), gateway.activationQr("Frank", "7", "Demo Bank", 0, 1));
        waitFor(() -> string("alert_internet_connection_error_title").equals(alertText("tvTitle")));
    }

    // ---------------------------------------------------------------- the user's hands

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** Add button, OK on the first-time hint; the scanner the home screen starts. */
    private BarcodeCaptureActivity openScanner() {
        shownView(home.get().getWindow().getDecorView(), id("addAccountBtn")).performClick();
        Dialog hint = ShadowDialog.getLatestDialog();
        if (hint != null && hint.isShowing()) hint.findViewById(id("btnPositive")).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, next).setup().get();
    }

    /** Holds the QR code of that text in front of the camera: one NV21 preview frame. */
    private static void scan(BarcodeCaptureActivity scanner, String text) throws Exception {
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /**
     * Opens each screen the app starts, as the system would, until it starts one of that class;
     * the home screen (singleTask) gets its intent as a new intent.
     */
    private Activity followTo(Class<? extends Activity> target) {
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

    /** The first account row's service name and user id. */
    private List<String> rowTexts() {
        ListView list = home.get().findViewById(id("account_list"));
        View row = list.getAdapter().getView(0, null, list);
        return Arrays.asList(((TextView) row.findViewById(id("grpRowTxt"))).getText().toString(),
                ((TextView) row.findViewById(id("usrRowTxt"))).getText().toString());
    }

    private String alertText(String view) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(id(view)) == null) return null;
        return ((TextView) dialog.findViewById(id(view))).getText().toString();
    }

    private String otpShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        List<TextView> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        for (TextView text : texts) {
            if (text.getText().toString().matches("\\d{6}")) return text.getText().toString();
        }
        return null;
    }

    private static void collectTexts(View view, List<TextView> texts) {
        if (view instanceof TextView) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static View shownView(View view, int id) {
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
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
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
