package com.telrinia.android.eztoken.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.iid.FirebaseInstanceId;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.manager.EzAccountManager;
import com.telrinia.android.eztoken.utils.TokenUtil;
import com.telrinia.host.AppTest;
import com.telrinia.host.CleanPhoneApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Settings, PIN and fingerprint, and the home screen's own jobs, as a user reaches them from the
 * home screen of a phone with a fingerprint sensor, one enrolled finger and two tokens.
 */
public class SettingsScreensTest extends AppTest {

    private static final String PIN = "246813";

    @Override
    protected void beforeStart() {
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT); // granted at install
        addToken("Alice", -1);
        addToken("Bob", -1);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void settingsShowGatewayPushIdVersionAndThePushTokensShortForm() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken(string("gcm_project_number"), "FCM");
        settingsPrefs().edit().putString("gcmToken", token).commit(); // as push registration keeps it
        SettingsActivity settings = openSettings();

        assertEquals(AppDataManager.getInstance(app).getGatewayURL(), text(settings, "settings_gatewaysubtitle"));
        assertEquals(AppDataManager.getInstance(app).getPushID(), text(settings, "settings_pushidsubtitle"));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(info.versionName + "." + info.versionCode, text(settings, "settings_version"));
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(token.getBytes())));
        waitFor(() -> md5.substring(0, 16).equals(text(settings, "settings_gcmregtoken_txt")));
    }

    @Test
    public void pinSwitchedOnProtectsEveryTokenUnderIt() {
        SettingsActivity settings = openSettings();
        settings.findViewById(id("secureToggle")).performClick();
        Activity setPin = openForResult(settings);
        tapOk(); // the hint on choosing a PIN
        setPin(setPin, PIN, PIN);
        assertEquals(string("set_pin_process_message"), alertText("tvMessage")); // the processing dialog
        waitFor(() -> string("alert_pin_changed_title").equals(alertText("tvTitle")));
        tapOk();
        returnResult(settings, setPin);

        assertTrue(toggle(settings, "secureToggle").isChecked());
        assertTrue(AppDataManager.getInstance(app).isPinEnabled());
        assertTrue(everyTokenOpensWith(PIN));
    }

    @Test
    public void pinSwitchedOffOnceThePinIsVerified() {
        pinAlreadyOn();
        SettingsActivity settings = openSettings();
        passThePinCheck(settings, "secureToggle");

        assertFalse(toggle(settings, "secureToggle").isChecked());
        assertFalse(AppDataManager.getInstance(app).isPinEnabled());
    }

    @Test
    public void changePinMovesEveryTokenToTheNewPin() {
        pinAlreadyOn();
        openSettings().findViewById(id("settings_changepin")).performClick();
        enterPin(followTo(PinActivity.class), PIN);
        setPin(followTo(SetPinActivity.class), "975312", "975312");
        waitFor(() -> string("alert_pin_changed_title").equals(alertText("tvTitle")));
        tapOk();
        SettingsActivity settings = (SettingsActivity) followTo(SettingsActivity.class);

        assertTrue(toggle(settings, "secureToggle").isChecked());
        assertTrue(everyTokenOpensWith("975312"));
        assertFalse(everyTokenOpensWith(PIN));
    }

    @Test
    public void fifthWrongPinOffersTheResetThatWipesTheAppAndItsTokens() {
        pinAlreadyOn();
        SettingsActivity settings = openSettings();
        settings.findViewById(id("secureToggle")).performClick();
        Activity pinScreen = openForResult(settings);
        for (int wrong = 1; wrong < 5; wrong++) {
            enterPin(pinScreen, "000000");
            tapOk();
        }
        enterPin(pinScreen, "000000");
        assertEquals(string("app_reset_title"), alertText("tvTitle"));
        tapOk();
        followTo(HomeActivity.class);

        assertEquals(0, EzAccountManager.getInstance(app).getNumOfAccounts());
        assertFalse(AppDataManager.getInstance(app).isPinSet());
        assertNotNull(shownView(home.get().getWindow().getDecorView(), id("no_account_txt")));
    }

    @Test
    public void fingerprintSwitchedOnThenOffByARecognisedFinger() {
        SettingsActivity settings = openSettings();
        settings.findViewById(id("fingerToggle")).performClick();
        assertTrue(AppDataManager.getInstance(app).isFingerScannerEnabled());

        settings.findViewById(id("fingerToggle")).performClick();
        assertEquals(string("fingerprint_dlg_msg"), alertText("dlgTitle"));
        fingerprints().authenticationSucceeds();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertFalse(toggle(settings, "fingerToggle").isChecked());
        assertFalse(AppDataManager.getInstance(app).isFingerScannerEnabled());
    }

    @Test
    public void fingerprintDialogRetriesARejectedFingerStopsAtTooManyTriesAndCancels() {
        AppDataManager.getInstance(app).setFingerScannerEnabled(true);
        SettingsActivity settings = openSettings();
        settings.findViewById(id("fingerToggle")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        fingerprints().authenticationFails();
        waitFor(() -> string("wrong_finger_scanned_msg").equals(alertText("dlgTitle")));
        FingerprintManager.AuthenticationCallback sensor = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        sensor.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts.");
        waitFor(() -> string("wrong_finger_scanned_max_msg").equals(alertText("dlgTitle")));
        assertEquals(Color.RED, ((TextView) dialog.findViewById(id("dlgTitle"))).getCurrentTextColor());
        assertTrue(dialog.isShowing());

        dialog.findViewById(id("btnCancel")).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(toggle(settings, "fingerToggle").isChecked());
        assertTrue(AppDataManager.getInstance(app).isFingerScannerEnabled());
    }

    @Test
    public void activationAskingForFingerprintOnAPhoneWithoutPrintsSaysSoThenGoesHome() {
        fingerprints().setDefaultFingerprints(0);
        activated(5);
        assertEquals(string("device_biometric_not_registered_msg"), alertText("tvMessage"));
        tapOk();
        followTo(HomeActivity.class);
    }

    @Test
    public void activationAskingForPinSetsItThenGoesHomeAndTheNextStartAsksNoMore() {
        setThePinAskedFor(activated(6));

        assertTrue(everyTokenOpensWith(PIN));
        assertFalse(settingsPrefs().contains("accessCtrlForced"));
    }

    @Test
    public void secondActivationAskingForPinWhenOneIsSetGoesHomeAndTheNextStartAsksNoMore() throws Exception {
        gateway = startGatewayWithCamera();
        showQrToCamera(openScanner(), gateway.activationQr("Carol", "7", "Demo Bank", 6, 1));
        setThePinAskedFor((SettingsActivity) followTo(SettingsActivity.class));

        showQrToCamera(openScanner(), gateway.activationQr("Dave", "8", "Other Bank", 6, 1));
        followTo(HomeActivity.class);
        assertTrue(everyTokenOpensWith(PIN));

        endProcess(); // the next start runs the app's onCreate again
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A start that owes the PIN an activation asked for (accessCtrlForced 6). */
    public static class ForcedPinPhone extends CleanPhoneApplication {
        @Override
        public void onCreate() {
            getSharedPreferences("appSettings", MODE_PRIVATE).edit().putInt("accessCtrlForced", 6)
                    .putString("uid", "Alice").putString("gid", "7").commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = ForcedPinPhone.class)
    public void pinForcedAtStartIsSetThenGoesHomeAndTheNextStartAsksNoMore() {
        Activity setPin = followTo(SetPinActivity.class);
        tapOk();
        setPin(setPin, PIN, PIN);
        waitFor(() -> string("alert_pin_changed_title").equals(alertText("tvTitle")));
        tapOk();
        followTo(HomeActivity.class);

        assertTrue(everyTokenOpensWith(PIN));
        assertFalse(settingsPrefs().contains("accessCtrlForced"));
    }

    @Test
    public void editModeShowsDeleteButtonsInPlaceOfTheKeysUntilDone() {
        home.get().getSupportActionBar().getCustomView().findViewById(id("editBtn")).performClick();
        TextView edit = home.get().getSupportActionBar().getCustomView().findViewById(id("editBtn"));
        waitFor(() -> string("done").contentEquals(edit.getText()));
        assertTrue(shown(rowView("deleteBtn")) && !shown(rowView("optionsBtn")));

        edit.performClick();
        waitFor(() -> string("edit").contentEquals(edit.getText()));
        assertTrue(!shown(rowView("deleteBtn")) && shown(rowView("optionsBtn")));
    }

    @Test
    public void progressOverlayShowsWhileThePasswordIsMadeAndGoesWhenItShows() {
        rowView("optionsBtn").performClick();
        waitFor(() -> otpShown() != null);
        Dialog overlay = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(id("progressBar")) != null && shown.findViewById(id("btnPositive")) == null) overlay = shown;
        }
        assertNotNull(overlay);
        Dialog shownOverlay = overlay;
        waitFor(() -> !shownOverlay.isShowing());
    }

    // ---------------------------------------------------------------- the rules they rest on

    @Test
    public void newPinMustHave6To8DigitsMatchItsConfirmationStepUnevenlyAndDifferFromTheCurrentOne() {
        pinAlreadyOn();
        openSettings().findViewById(id("settings_changepin")).performClick();
        enterPin(followTo(PinActivity.class), PIN);
        Activity setPin = followTo(SetPinActivity.class);
        String[][] refused = {
                {"", "", "alert_pin_entry_empty_title"},
                {"12345", "12345", "alert_pin_entry_length_short_title"},
                {"123456789", "123456789", "alert_pin_entry_length_longer_title"},
                {"975312", "975321", "alert_pin_confirm_mismatch_title"},
                {"123456", "123456", "alert_pin_not_random_enough_title"},
                {"98765432", "98765432", "alert_pin_not_random_enough_title"},
                {"111111", "111111", "alert_pin_not_random_enough_title"},
                {"242424", "242424", "alert_pin_not_random_enough_title"},
                {PIN, PIN, "pin_used_b4_error_title"}};
        for (String[] entry : refused) {
            setPin(setPin, entry[0], entry[1]);
            waitFor(() -> string(entry[2]).equals(alertText("tvTitle")));
            tapOk();
        }
        assertTrue(everyTokenOpensWith(PIN));
    }

    @Test
    public void wrongPinsInSettingsCountDownToTheLastTryAndTheRightPinClearsTheCount() {
        pinAlreadyOn();
        SettingsActivity settings = openSettings();
        settings.findViewById(id("secureToggle")).performClick();
        Activity pinScreen = openForResult(settings);
        for (int left = 4; left > 0; left--) {
            enterPin(pinScreen, "000000");
            assertEquals(left > 1 ? app.getString(app.getResources().getIdentifier("pin_error_msg", "string", app.getPackageName()), left)
                    : string("pin_error_final_msg"), alertText("tvMessage"));
            tapOk();
        }
        enterPin(pinScreen, PIN);
        returnResult(settings, pinScreen);

        assertEquals(0, AppDataManager.getInstance(app).getPinAttempts());
    }

    @Test
    public void fingerprintReplacesThePinOnlyOnceThePinIsVerified() {
        pinAlreadyOn();
        SettingsActivity settings = openSettings();
        settings.findViewById(id("fingerToggle")).performClick();
        Activity pinScreen = openForResult(settings);
        pinScreen.onBackPressed();
        returnResult(settings, pinScreen);
        assertSwitches(settings, true, false);

        passThePinCheck(settings, "fingerToggle");
        assertSwitches(settings, false, true);
    }

    @Test
    public void pinReplacesTheFingerprintOnlyOnceTheFingerIsRecognised() {
        pinAlreadyOn();
        AppDataManager.getInstance(app).setPinEnabled(false);
        AppDataManager.getInstance(app).setFingerScannerEnabled(true);
        SettingsActivity settings = openSettings();
        settings.findViewById(id("secureToggle")).performClick();
        ShadowDialog.getLatestDialog().findViewById(id("btnCancel")).performClick();
        assertSwitches(settings, false, true);

        settings.findViewById(id("secureToggle")).performClick();
        fingerprints().authenticationSucceeds();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertSwitches(settings, true, false);
    }

    @Test
    public void faceVoiceCancelledAtItsEnrolmentPromptOnceThePinIsVerifiedLeavesThePinOn() {
        pinAlreadyOn();
        SettingsActivity settings = openSettings();
        passThePinCheck(settings, "bioToggle");
        assertEquals(string("start_enroll_msg"), alertText("tvMessage"));
        ShadowDialog.getLatestDialog().findViewById(id("btnNegative")).performClick();
        assertSwitches(settings, true, false);
        assertFalse(toggle(settings, "bioToggle").isChecked());
    }

    /** The PIN and fingerprint switches, as shown and as kept. */
    private void assertSwitches(SettingsActivity settings, boolean pin, boolean finger) {
        assertEquals(pin, toggle(settings, "secureToggle").isChecked());
        assertEquals(pin, AppDataManager.getInstance(app).isPinEnabled());
        assertEquals(finger, toggle(settings, "fingerToggle").isChecked());
        assertEquals(finger, AppDataManager.getInstance(app).isFingerScannerEnabled());
    }

    // ---------------------------------------------------------------- the user's hands

    private SettingsActivity openSettings() {
        home.get().getSupportActionBar().getCustomView().findViewById(id("menuBtn")).performClick();
        SettingsActivity settings = (SettingsActivity) followTo(SettingsActivity.class);
        settings.onWindowFocusChanged(true); // its window gets the focus, as on the phone
        return settings;
    }

    /** The settings step an activation with that access type hands over to (an offline token: no push). */
    private SettingsActivity activated(int accessType) {
        settingsPrefs().edit().putString("uid", "Alice").putString("gid", "7").putInt("accessCtrlForced", accessType).commit();
        Intent step = new Intent(app, SettingsActivity.class).putExtra("setAccessControlType", accessType)
                .putExtra("justFinishedActivation", true);
        return Robolectric.buildActivity(SettingsActivity.class, step).setup().get();
    }

    /** The PIN screen an activation's settings step opens: OK on its opening alert, the PIN twice, OK, then home. */
    private void setThePinAskedFor(SettingsActivity settings) {
        Activity setPin = openForResult(settings);
        tapOk();
        setPin(setPin, PIN, PIN);
        waitFor(() -> string("alert_pin_changed_title").equals(alertText("tvTitle")));
        tapOk();
        returnResult(settings, setPin);
        followTo(HomeActivity.class);
    }

    /** Taps the switch and enters the right PIN on the PIN screen it opens. */
    private void passThePinCheck(SettingsActivity settings, String toggle) {
        settings.findViewById(id(toggle)).performClick();
        Activity pinScreen = openForResult(settings);
        enterPin(pinScreen, PIN);
        returnResult(settings, pinScreen);
    }

    private void enterPin(Activity pinScreen, String pin) {
        ((EditText) pinScreen.findViewById(id("pinEntryTxt"))).setText(pin);
        pinScreen.findViewById(id("okBtn")).performClick();
    }

    private void setPin(Activity setPin, String pin, String confirm) {
        ((EditText) setPin.findViewById(id("pinEditText"))).setText(pin);
        ((EditText) setPin.findViewById(id("confirmEditText"))).setText(confirm);
        setPin.findViewById(id("nextButton")).performClick();
    }

    private void tapOk() {
        ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick();
    }

    // ---------------------------------------------------------------- what the phone holds

    /** The state switching the PIN on leaves: every token under it, the PIN set and on. */
    private void pinAlreadyOn() {
        assertTrue(EzAccountManager.getInstance(app).setPINForAccounts(null, hash(PIN), string("sdkKeystoreAlias")));
        AppDataManager.getInstance(app).setPinSet(true);
        AppDataManager.getInstance(app).setPinEnabled(true);
    }

    /** Whether every token makes a password under that PIN. */
    private boolean everyTokenOpensWith(String pin) {
        for (String key : EzAccountManager.getInstance(app).fetchTokenDataAsList()) {
            try {
                if (TokenUtil.getInstance(app).generateOTP(app, key, hash(pin), string("sdkKeystoreAlias")) == null) return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    private static String hash(String pin) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private ShadowFingerprintManager fingerprints() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    private SharedPreferences settingsPrefs() {
        return app.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
    }

    private android.view.View rowView(String view) {
        ListView list = home.get().findViewById(id("account_list"));
        return list.getAdapter().getView(0, null, list).findViewById(id(view));
    }

    private static boolean shown(android.view.View view) {
        return view.getVisibility() == android.view.View.VISIBLE;
    }

    private String text(Activity screen, String view) {
        return ((TextView) screen.findViewById(id(view))).getText().toString();
    }

    private ToggleButton toggle(Activity screen, String view) {
        return screen.findViewById(id(view));
    }
}
