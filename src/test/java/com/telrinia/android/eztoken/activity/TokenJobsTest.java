package com.telrinia.android.eztoken.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.gateway.GatewayStandIn;
import com.telrinia.host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The token jobs of the home screen as a user does them: a token made from a QR text (as the
 * scanner hands it to ProcessingActivity), its key, the app PIN or fingerprint in front of the OTP,
 * token info, deletion, and the app settings that survive a restart.
 */
public class TokenJobsTest extends AppTest {

    /** RFC 4226's seed "12345678901234567890" in Base32; its HOTP values are 755224, 287082, ... */
    private static final String HOTP = "otpauth://hotp/Bank:alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Bank&counter=0";

    @Override
    protected void beforeStart() throws Exception {
        if (gateway == null) gateway = GatewayStandIn.start();
    }

    @Test
    public void hotpTokenKeyGivesRfc4226PasswordsInTurn() {
        scanToken(HOTP, true);
        assertEquals("755224", tapKey());
        closeOtp();
        assertEquals("287082", tapKey());
    }

    @Test
    public void totpTokenKeyGivesTheRfc6238Password() throws Exception {
        scanToken("otpauth://totp/Bank:alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Bank", true);
        long before = System.currentTimeMillis();
        String otp = tapKey();
        assertTrue(otp.equals(totp(before)) || otp.equals(totp(System.currentTimeMillis())));
    }

    @Test
    public void withTheAppPinTheOtpNeedsThatPin() {
        scanToken(HOTP, true);
        setAppPin("135791");

        keyButton().performClick();
        Activity pinScreen = openForResult(home.get());
        pinScreen.findViewById(id("cancelBtn")).performClick();
        returnResult(home.get(), pinScreen);
        enterPinForOtp("246802");
        waitFor(() -> string("generate_otp_error_message").equals(alertText("tvMessage")));
        assertNull(otpShown());
        shownDialog("tvMessage").findViewById(id("btnPositive")).performClick();

        enterPinForOtp("135791");
        waitFor(() -> otpShown() != null);
        assertEquals("755224", otpShown());
    }

    @Test
    public void withFingerprintChosenOnlyARecognisedFingerGivesTheOtp() {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        scanToken(HOTP, true);
        AppDataManager.getInstance(app).setFingerScannerEnabled(true);

        keyButton().performClick();
        waitFor(() -> alertText("dlgTitle") != null);
        fingerprints.authenticationFails();
        waitFor(() -> string("wrong_finger_scanned_msg").equals(alertText("dlgTitle")));
        assertNull(otpShown());

        fingerprints.authenticationSucceeds();
        waitFor(() -> otpShown() != null);
        assertEquals("755224", otpShown());
    }

    @Test
    public void tokenInfoShowsTheGroupedSerialTheGatewayAndTheDate() {
        scanToken(gateway.activationQr("Alice", "7", "Demo Bank", 0, 1), false);
        listRow().findViewById(id("rowTxtLayout")).performClick();
        waitFor(() -> shownDialog("tokenInfoBtn") != null);
        shownDialog("tokenInfoBtn").findViewById(id("tokenInfoBtn")).performClick();
        waitFor(() -> shownDialog("titleLayout") != null);

        List<TextView> info = new ArrayList<>();
        collectTexts(shownDialog("titleLayout").findViewById(id("txtLayout")), info);
        String serial = gateway.serials("Alice").get(0);
        assertEquals(Arrays.asList(string("token_dialog_sn"), serial.replaceAll("(\\d{4})(?=\\d)", "$1-"),
                string("token_dialog_gateway_url"), gateway.url(),
                string("token_dialog_date"), new SimpleDateFormat("dd-MMM-yyyy").format(new Date())),
                info.stream().map(text -> text.getText().toString()).collect(Collectors.toList()));
    }

    @Test
    public void deletingTheTokenRemovesIt() {
        scanToken(HOTP, true);
        home.get().findViewById(id("editBtn")).performClick();
        waitFor(() -> listRow().findViewById(id("deleteBtn")).isShown());
        listRow().findViewById(id("deleteBtn")).performClick();
        shownDialog("tvMessage").findViewById(id("btnPositive")).performClick();

        waitFor(() -> shownView(home.get().getWindow().getDecorView(), id("no_account_txt")) != null);
        assertTrue(app.getSharedPreferences("tokenData", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void savedAppDataIsEncryptedAndReadBackWhenTheHomeScreenLoadsIt() throws Exception {
        AppDataManager.getInstance(app).setGatewayURL("http://127.0.0.1:8443");
        AppDataManager.getInstance(app).setFingerScannerEnabled(true);
        endProcess();
        startApp();

        assertEquals("http://127.0.0.1:8443", AppDataManager.getInstance(app).getGatewayURL());
        assertTrue(AppDataManager.getInstance(app).isFingerScannerEnabled());
        try (InputStream in = app.openFileInput("appData")) {
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) stored.write(buffer, 0, n);
            assertFalse(stored.toString("ISO-8859-1").contains("127.0.0.1"));
        }
    }

    // ---------------------------------------------------------------- the user's hands

    /**
     * Hands the QR text to ProcessingActivity as the scanner's handler does (an otpauth:// text
     * takes the OATH path), then waits on the home screen until the push registration is done.
     */
    private void scanToken(String qrText, boolean oath) {
        // an OATH token names no gateway: its push registration goes to the app's, set to the stand-in
        AppDataManager.getInstance(app).setGatewayURL(gateway.url());
        String scanned = oath ? Base64.encodeToString(qrText.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) : qrText;
        Robolectric.buildActivity(ProcessingActivity.class, new Intent(app, ProcessingActivity.class)
                .putExtra("processAction", 100).putExtra("qrData", scanned)
                .putExtra("isOAuthQRData", oath).putExtra("activationQRTypeScanned", oath ? 1 : 0)).setup();
        followTo(HomeActivity.class);
        SharedPreferences settings = app.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        waitFor(() -> settings.getBoolean("gcmTokenAlreadyRegistered", false));
    }

    /** The first row as the list shows it. */
    private View listRow() {
        ListView list = home.get().findViewById(id("account_list"));
        waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private View keyButton() {
        return listRow().findViewById(id("optionsBtn"));
    }

    private String tapKey() {
        keyButton().performClick();
        waitFor(() -> otpShown() != null);
        return otpShown();
    }

    private void closeOtp() {
        otpDialog().findViewById(id("btnNegative")).performClick();
    }

    /** What the PIN screen does when the user sets the app PIN there, and Settings then switches it on. */
    private void setAppPin(String pin) {
        Activity setPin = Robolectric.buildActivity(SetPinActivity.class, new Intent(app, SetPinActivity.class)).setup().get();
        ((EditText) setPin.findViewById(id("pinEditText"))).setText(pin);
        ((EditText) setPin.findViewById(id("confirmEditText"))).setText(pin);
        setPin.findViewById(id("nextButton")).performClick();
        waitFor(() -> string("alert_pin_changed_title").equals(alertText("tvTitle")));
        shownDialog("tvTitle").findViewById(id("btnPositive")).performClick();
        AppDataManager.getInstance(app).setPinEnabled(true);
    }

    /** Taps the key, types the PIN on the PIN screen it opens and hands its result back to the home screen. */
    private void enterPinForOtp(String pin) {
        keyButton().performClick();
        Activity pinScreen = openForResult(home.get());
        ((EditText) pinScreen.findViewById(id("pinEntryTxt"))).setText(pin);
        pinScreen.findViewById(id("okBtn")).performClick();
        returnResult(home.get(), pinScreen);
    }

    /** RFC 6238 with the RFC 4226 seed: HMAC-SHA1, 30 s steps from the epoch, 6 digits. */
    private static String totp(long millis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("12345678901234567890".getBytes(StandardCharsets.US_ASCII), "RAW"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1000000);
    }
}
