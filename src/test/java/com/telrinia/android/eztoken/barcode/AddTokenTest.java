package com.telrinia.android.eztoken.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.ProcessingActivity;
import com.telrinia.android.eztoken.handlers.QrCodeScanHandler;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.host.AppTest;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Adding a token as a user does it: home screen, add button, the first-time hint, the scanner
 * (camera granted, its shadow fed a frame that shows the QR code), then the app's own screens,
 * against the gateway stand-in.
 */
public class AddTokenTest extends AppTest {

    @Override
    protected void beforeStart() throws Exception {
        gateway = startGatewayWithCamera();
    }

    @Test
    public void onlineActivationShowsTheTokenWithTheGatewaysOtp() throws Exception {
        showQrToCamera(openScanner(), gateway.activationQr("Alice", "7", "Demo Bank", 0, 1));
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

        showQrToCamera(openScanner(), gateway.activationQr("Bob", "7", "Demo Bank", 5, 1));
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
        showQrToCamera(openScanner(), Base64.encodeToString(uri.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        followTo(HomeActivity.class);
        assertEquals(Arrays.asList("Example", "dave@example.com"), rowTexts());
    }

    @Test
    public void otpauthHotpWithSha256IsRefusedAndAddsNoToken() throws Exception {
        String uri = "otpauth://hotp/Example:dave@example.com?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA"
                + "&issuer=Example&counter=0&algorithm=SHA256";
        showQrToCamera(openScanner(), Base64.encodeToString(uri.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        followTo(ProcessingActivity.class);
        waitFor(() -> (string("activation_failed_msg") + "\nunsupported token: hotp, SHA256, 32 byte seed").equals(alertText("tvMessage")));
        ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick();
        followTo(HomeActivity.class);
        assertTrue(app.getSharedPreferences("tokenData", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void scanningTheSameAccountAgainShowsAccountExists() throws Exception {
        showQrToCamera(openScanner(), gateway.activationQr("Erin", "7", "Demo Bank", 0, 1));
        followTo(HomeActivity.class);

        showQrToCamera(openScanner(), gateway.activationQr("Erin", "7", "Demo Bank", 0, 1));
        followTo(ProcessingActivity.class);
        waitFor(() -> string("alert_account_exits_msg").equals(alertText("tvMessage")));
        ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick();
        followTo(HomeActivity.class);
        assertEquals(1, ((ListView) home.get().findViewById(id("account_list"))).getAdapter().getCount());
    }

    @Test
    public void qrThatIsNotAnActivationCodeFailsTheActivation() throws Exception {
        String notActivation = Base64.encodeToString("https://www.example.com/".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        showQrToCamera(openScanner(), notActivation);
        followTo(ProcessingActivity.class);
        waitFor(() -> string("activation_failed_msg").equals(alertText("tvMessage")));
    }

    @Test
    public void withoutNetworkTheConnectionAlertShows() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        showQrToCamera(openScanner(), gateway.activationQr("Frank", "7", "Demo Bank", 0, 1));
        waitFor(() -> string("alert_internet_connection_error_title").equals(alertText("tvTitle")));
    }
}
