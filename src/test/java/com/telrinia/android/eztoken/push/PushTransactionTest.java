package com.telrinia.android.eztoken.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.PinActivity;
import com.telrinia.android.eztoken.activity.ProcessingActivity;
import com.telrinia.android.eztoken.activity.ResultActivity;
import com.telrinia.android.eztoken.activity.TransactionDetailsActivity;
import com.telrinia.android.eztoken.barcode.BarcodeCaptureActivity;
import com.telrinia.host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Transactions the bank asks the user to approve, against the gateway stand-in: pushed (the host
 * delivers the gateway's push message as Google's push service would) and answered on the details
 * screen or from the notification, and offline, scanned from a token's sheet and answered by an
 * OTP.
 */
public class PushTransactionTest extends AppTest {

    @Override
    protected void beforeStart() throws Exception {
        gateway = startGatewayWithCamera();
    }

    @Test
    public void approvedOnTheDetailsScreenReachesTheGatewayAndShowsApproved() throws Exception {
        activate("Alice");
        String ref = gateway.createTransaction("Alice", "7", 2, 0, payment());
        Activity tx = pushedOnTheHomeScreen();

        tx.findViewById(id("acceptBtn")).performClick();
        Activity result = followTo(ResultActivity.class);
        assertEquals(Integer.valueOf(1), gateway.status(ref));
        assertEquals(outcome("tx_status_allow"), ((TextView) result.findViewById(id("result_msg"))).getText().toString());
    }

    @Test
    public void rejectedAfterOpeningTheAppSoonAfterThePushReachesTheGatewayAndShowsRejected() throws Exception {
        activate("Bob");
        String ref = gateway.createTransaction("Bob", "7", 1, 0, payment());
        home.pause().stop();
        deliverPush(gateway.takePush(pushToken()));
        waitFor(() -> string("notification_msg").equals(notificationText()));

        home.restart().newIntent(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).resume();
        Activity tx = opened(followTo(TransactionDetailsActivity.class));
        tx.findViewById(id("rejectBtn")).performClick();
        Activity result = followTo(ResultActivity.class);
        assertEquals(Integer.valueOf(2), gateway.status(ref));
        assertEquals(outcome("tx_status_deny"), ((TextView) result.findViewById(id("result_msg"))).getText().toString());
    }

    @Test
    public void approvedFromTheNotificationReachesTheGatewayAndTheOutcomeIsNotified() throws Exception {
        activate("Carol");
        String ref = gateway.createTransaction("Carol", "7", 2, 0, payment());
        home.pause().stop();
        deliverPush(gateway.takePush(pushToken()));
        waitFor(() -> string("notification_msg").equals(notificationText()));

        notifications().get(0).actions[0].actionIntent.send();
        waitFor(() -> outcome("tx_status_allow").equals(notificationText()));
        assertEquals(Integer.valueOf(1), gateway.status(ref));
    }

    @Test
    public void transactionAskingForThePinHasOneSetAndEnteredBeforeItIsSigned() throws Exception {
        activate("Dave");
        String ref = gateway.createTransaction("Dave", "7", 2, 6, payment());
        Activity tx = pushedOnTheHomeScreen();
        tx.findViewById(id("acceptBtn")).performClick();

        Activity setPin = openForResult(tx); // the app has no PIN yet: one is set first
        ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick();
        ((EditText) setPin.findViewById(id("pinEditText"))).setText("135791");
        ((EditText) setPin.findViewById(id("confirmEditText"))).setText("135791");
        setPin.findViewById(id("nextButton")).performClick();
        waitFor(() -> string("alert_pin_changed_title").equals(alertText("tvTitle")));
        ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick();
        returnResult(tx, setPin);

        Activity pin = openForResult(tx);
        assertEquals(PinActivity.class, pin.getClass());
        assertEquals(Integer.valueOf(0), gateway.status(ref));
        ((EditText) pin.findViewById(id("pinEntryTxt"))).setText("135791");
        pin.findViewById(id("okBtn")).performClick();
        returnResult(tx, pin);
        followTo(ResultActivity.class);
        assertEquals(Integer.valueOf(1), gateway.status(ref));
    }

    @Test
    public void pushForATokenTheUserRemovedShowsTheCannotProcessAlert() throws Exception {
        activate("Erin");
        home.get().findViewById(id("editBtn")).performClick();
        waitFor(() -> accountList().getChildCount() == 1 && accountList().getChildAt(0).findViewById(id("deleteBtn")).isShown());
        accountList().getChildAt(0).findViewById(id("deleteBtn")).performClick();
        ShadowDialog.getLatestDialog().findViewById(id("btnPositive")).performClick();
        waitFor(() -> shownView(home.get().getWindow().getDecorView(), id("no_account_txt")) != null);
        home.windowFocusChanged(true);

        gateway.createTransaction("Erin", "7", 2, 0, payment());
        deliverPush(gateway.takePush(pushToken()));
        followTo(TransactionDetailsActivity.class).onWindowFocusChanged(true);
        waitFor(() -> string("alert_cannot_process_tx_msg").equals(alertText("tvMessage")));
    }

    @Test
    public void pushThatNamesNoUserShowsTheInvalidPushAlert() {
        home.windowFocusChanged(true);
        deliverPush("{\"ref\":\"TX1\"}");
        followTo(TransactionDetailsActivity.class).onWindowFocusChanged(true);
        waitFor(() -> string("alert_invalid_push_msg").equals(alertText("tvMessage")));
    }

    @Test
    public void approvalByATokenTheGatewayRevokedShowsTheGatewaysErrorCode() throws Exception {
        activate("Frank");
        gateway.revoke(gateway.serials("Frank").get(0));
        gateway.createTransaction("Frank", "7", 2, 0, payment());
        Activity tx = pushedOnTheHomeScreen();

        tx.findViewById(id("acceptBtn")).performClick();
        followTo(ProcessingActivity.class);
        String code = app.getString(app.getResources().getIdentifier("alert_generic_error_code", "string", app.getPackageName()), -3);
        waitFor(() -> code.equals(alertText("tvMessage")));
    }

    @Test
    public void offlineTransactionQrScannedOnceTheCameraIsAllowedGivesAnOtpTheGatewayAccepts() throws Exception {
        activate("Gina");
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        String ref = gateway.createOfflineTransaction("Gina", "7", 0, payment());

        scanQrFromTheTokensSheet();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA); // the user allows the camera
        home.get().onRequestPermissionsResult(9001, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        showQrToCamera(followTo(BarcodeCaptureActivity.class), gateway.offlineTransactionQr(ref));
        Activity tx = opened(followTo(TransactionDetailsActivity.class));
        tx.findViewById(id("otpBtn")).performClick();
        waitFor(() -> otpShown() != null);
        assertTrue(gateway.checkOfflineOtp(ref, otpShown()));
    }

    @Test
    public void offlineTransactionQrOfAnotherAccountShowsTheWrongAccountAlert() throws Exception {
        activate("Hugo");
        String ref = gateway.createOfflineTransaction("Ida", "7", 0, payment());

        scanQrFromTheTokensSheet();
        showQrToCamera(followTo(BarcodeCaptureActivity.class), gateway.offlineTransactionQr(ref));
        waitFor(() -> string("scan_qr_wrong_account_alert_title").equals(alertText("tvTitle")));
    }

    // ---------------------------------------------------------------- the user's hands

    /** Adds the user's token of group 7 at the gateway by its QR; the home screen is in front. */
    private void activate(String uid) throws Exception {
        shownView(home.get().getWindow().getDecorView(), id("addAccountBtn")).performClick();
        Dialog hint = ShadowDialog.getLatestDialog();
        if (hint != null && hint.isShowing()) hint.findViewById(id("btnPositive")).performClick();
        showQrToCamera(followTo(BarcodeCaptureActivity.class), gateway.activationQr(uid, "7", "Demo Bank", 0, 1));
        followTo(HomeActivity.class);
        waitFor(() -> app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("gcmTokenAlreadyRegistered", false));
        home.windowFocusChanged(true);
    }

    /** The gateway's push, delivered while the home screen is in front: its details screen. */
    private Activity pushedOnTheHomeScreen() {
        deliverPush(gateway.takePush(pushToken()));
        return opened(followTo(TransactionDetailsActivity.class));
    }

    /** The details screen in front, its transaction shown and its buttons live (its InitTask has run). */
    private Activity opened(Activity tx) {
        tx.onWindowFocusChanged(true);
        waitFor(() -> shownView(tx.getWindow().getDecorView(), id("usrNameLbl")) != null
                && tx.findViewById(id("acceptBtn")).hasOnClickListeners());
        return tx;
    }

    /** Taps the token's row, then Scan QR on its sheet. */
    private void scanQrFromTheTokensSheet() {
        ListView list = accountList();
        list.getAdapter().getView(0, null, list).findViewById(id("rowTxtLayout")).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id("scanQRBtn")) != null);
        ShadowDialog.getLatestDialog().findViewById(id("scanQRBtn")).performClick();
    }

    private ListView accountList() {
        return home.get().findViewById(id("account_list"));
    }

    private String pushToken() {
        return app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getString("gcmToken", null);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private String notificationText() {
        List<Notification> shown = notifications();
        return shown.isEmpty() ? null : String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The result text for an answer: "approve" or "reject" as the app words them. */
    private String outcome(String answer) {
        return String.format(string("tx_status_msg"), string(answer));
    }

    private static Map<String, String> payment() {
        Map<String, String> rows = new LinkedHashMap<>();
        rows.put("Payee", "Demo Shop");
        rows.put("Amount", "25.00 EUR");
        return rows;
    }
}
