package com.telrinia.android.eztoken.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.telrinia.android.eztoken.barcode.BarcodeCaptureActivity;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The app's face and voice jobs on this build's recognition engine, whose licence has expired:
 * EzBioSDK refuses to initialise, and each job ends in the app's own message or result for it.
 */
public class FaceVoiceExpiredLicenceTest extends AppTest {

    @Override
    protected void beforeStart() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void faceVoiceSwitchInSettingsEndsInTheFailedProfileToast() {
        addToken("Alice", 1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(id("bioToggle")).performClick();
        ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick();
        openForResult(settings, EzEnrollActivity.class);

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to add your profile. EzBioSDK not initialized", ShadowToast.getTextOfLatestToast());
        assertFalse(((ToggleButton) settings.findViewById(id("bioToggle"))).isChecked());
    }

    @Test
    public void otpOfAFaceVoiceTokenEndsInEnrolmentRequired() {
        addToken("Alice", 1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.findViewById(id("account_list")) != null);

        ListView list = home.findViewById(id("account_list"));
        for (int tap = 0; tap < 2; tap++) { // the alert's OK leaves the key ready for another tap
            list.getAdapter().getView(0, null, list).findViewById(id("optionsBtn")).performClick();
            waitFor(() -> string("enrollment_required").equals(alertText("tvMessage")));
            ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick();
        }
    }

    @Test
    public void transactionAskingForFaceVoiceEndsInTheEnrolmentError() {
        addToken("Alice", 1);
        TransactionDetailsActivity tx = approveTransaction(1);
        waitFor(() -> string("tx_auth_profile_required").equals(alertText("tvTitle")));
        ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick();
        openForResult(tx, EzEnrollActivity.class);
        waitFor(() -> string("enroll_error").equals(alertText("tvMessage")));
    }

    @Test
    public void transactionUnderTheAppsFaceVoiceSettingEndsInAuthenticationFailed() {
        addToken("Alice", 1);
        AppDataManager.getInstance(app).setBioAuthEnabled(true);
        TransactionDetailsActivity tx = approveTransaction(0);
        openForResult(tx, EzAuthenticationActivity.class);
        waitFor(() -> string("auth_failed").equals(alertText("tvMessage")));
    }

    @Test
    public void deletingTheProfileIsNotOfferedForAProfileTheSdkCannotRead() {
        addToken("Alice", 1);
        AppDataManager.getInstance(app).setBioAuthEnabled(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().windowFocusChanged(true).get();

        assertFalse(settings.findViewById(id("deletelayout")).isEnabled());
    }

    @Test
    public void forcedEnrolmentLeftAfterActivationIsDoneAtTheNextStartAndGoesHome() throws Exception {
        gateway = startGatewayWithCamera();
        shownView(home.get().getWindow().getDecorView(), id("addAccountBtn")).performClick();
        ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick(); // the first-time hint
        showQrToCamera(followTo(BarcodeCaptureActivity.class), gateway.activationQr("Alice", "7", "Demo Bank", 2, 1));
        followTo(SettingsActivity.class);
        waitFor(() -> string("face_voice_required_title").equals(alertText("tvTitle")));

        // the user leaves there; the process ends, and the next start runs the app's onCreate again
        endProcess();
        app.onCreate();
        Intent enrol = shadowOf(app).getNextStartedActivity();
        assertEquals(EzEnrollActivity.class.getName(), enrol.getComponent().getClassName());
        assertEquals(AppDataManager.getInstance(app).getUserBioId(), enrol.getStringExtra("user_id"));

        Activity screen = launch(enrol);
        waitFor(screen::isFinishing);
        SharedPreferences status = app.getSharedPreferences("enrollmentStatus", Context.MODE_PRIVATE);
        assertEquals(-5, status.getInt("arg0", 0));
        assertEquals("EzBioSDK not initialized", status.getString("arg1", null));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).contains("accessCtrlForced"));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens Alice's pushed transaction asking for that security type and taps Approve. */
    private TransactionDetailsActivity approveTransaction(int authType) {
        Intent push = new Intent(app, TransactionDetailsActivity.class).putExtra("com.parse.Data",
                "{\"uid\":\"Alice\",\"gid\":\"7\",\"ref\":\"TX1\",\"type\":2,\"authType\":" + authType
                        + ",\"details\":[{\"Amount\":\"10.00\"}]}");
        TransactionDetailsActivity tx = Robolectric.buildActivity(TransactionDetailsActivity.class, push).setup().windowFocusChanged(true).get();
        waitFor(() -> tx.findViewById(id("acceptBtn")).isEnabled());
        tx.findViewById(id("acceptBtn")).performClick();
        return tx;
    }

    /** Opens the screen the caller started for a result and hands its result back when it has finished. */
    private void openForResult(Activity caller, Class<? extends Activity> screen) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        Activity opened = launch(started.intent);
        waitFor(opened::isFinishing);
        shadowOf(caller).receiveResult(started.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    /** As the system does: a screen that finishes in onCreate is not started or resumed. */
    private static Activity launch(Intent intent) {
        try {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
