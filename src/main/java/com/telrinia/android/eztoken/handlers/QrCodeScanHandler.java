/*
 * Routes scanned QR text to the next screen. Activation payloads are Base64-decoded and forwarded
 * to ProcessingActivity. Offline transaction payloads have their uid and gid read through
 * EzTokenSDK and compared with the caller's expected account before TransactionDetailsActivity
 * opens. On success each path starts the next screen and then finishes the host activity. Each
 * problem the methods detect or catch ends in the single-button dialog from showAlert, whose OK
 * button also finishes the host. The activity given to the constructor is the only state and
 * supplies the context, resources and UI thread.
 */
package com.telrinia.android.eztoken.handlers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.activity.ProcessingActivity;
import com.telrinia.android.eztoken.activity.TransactionDetailsActivity;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.icicibank.icicidigitaltoken.R;

public class QrCodeScanHandler {
    /**
     * Host screen used to start and finish activities, resolve strings and system services, and
     * post dialogs.
     */
    private AppCompatActivity activity;

    public QrCodeScanHandler(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Only type 0 requires a live network; any other type goes straight to decoding even when
     * offline.
     */
    public void parseActivationQRCode(String result, int type) {
        EzTokenApplication.printLog(">> parseActivationQRCode..");
        EzTokenApplication.printLog(">> " + type);
        EzTokenApplication.printLog(">> " + result);
        Intent intentAction = new Intent(activity, ProcessingActivity.class);

        // check for Network
        if (type == 0 && !isNetworkAvailable()) {
            showNoInternetAlert();
        } else {

            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below turns into the invalid-QR alert.
                byte[] valueDecoded = Base64.decode(result, Base64.DEFAULT);
                String enrollString = new String(valueDecoded);

                if (enrollString.startsWith("otpauth://")) {
                    intentAction.putExtra("isOAuthQRData", true);
                    intentAction.putExtra("activationQRTypeScanned", 1);
                } else {
                    intentAction.putExtra("activationQRTypeScanned", type);
                }

                intentAction.putExtra("processAction", 100);
                // The original Base64 string is forwarded, not the decoded text, so the receiving
                // screen gets exactly what was scanned.
                intentAction.putExtra("qrData", result);

                // Finishing removes this screen from the back stack, and overridePendingTransition
                // must come right after startActivity or finish for the slide animation to take
                // effect.
                this.activity.startActivity(intentAction);
                this.activity.finish();
                this.activity.overridePendingTransition(R.anim.right_in,
                        R.anim.left_out);
            } catch (Exception e) {
                // Any exception in the block lands here, including one thrown while starting the
                // next activity.
                showInvalidQRCodeScannedAlert();
            }
        }
    }

    /**
     * expectedUid and expectedGid must be non-null because methods are called on them. The uid
     * match ignores case while the gid match is exact.
     */
    public void parseTransactionQRCode(String result, String expectedUid,
                                       String expectedGid) {
        // Turns SDK logging on for every call; nothing in this class turns it off again.
        EzTokenSDK.setLoggingEnabled(true);
        EzTokenApplication.printLog(">> qrContent " + result);
        String sdkUid = null;
        String sdkGid = null;

        try {
            // If parsing fails, the alert is shown and the method returns without the account
            // check.
            sdkUid = EzTokenSDK.getOfflineTransactionUid(result);
        } catch (Exception ex) {
            showInvalidTxQRCodeScannedAlert();
            return;
        }

        try {
            // Same early return as the uid read, so the account check runs only when both reads
            // succeed.
            sdkGid = EzTokenSDK.getOfflineTransactionGid(result);
        } catch (Exception ex) {
            showInvalidTxQRCodeScannedAlert();
            return;
        }

        // the scanned transaction must belong to the current account
        if (expectedUid.equalsIgnoreCase(sdkUid) && expectedGid.equals(sdkGid)) {
            Intent txDetailsIntent = new Intent(activity, TransactionDetailsActivity.class);
            Bundle bundle = new Bundle();
            // The raw payload is handed on under "com.parse.Data" together with the scan and
            // offline flags, rather than the parsed uid and gid.
            bundle.putString("com.parse.Data", result);
            bundle.putBoolean("isFromScan", true);
            bundle.putBoolean("isOffline", true);
            txDetailsIntent.putExtras(bundle);

            this.activity.startActivity(txDetailsIntent);
            this.activity.finish();
            this.activity.overridePendingTransition(R.anim.right_in,
                    R.anim.left_out);
        } else {
            showWrongAccountQRScannedAlert();
        }
    }

    /**
     * Returns false both when no network is active, since getActiveNetworkInfo then returns null,
     * and when one is active but not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void showInvalidTxQRCodeScannedAlert() {
        showAlert(this.activity.getString(R.string.scan_invalid_txn_qr_alert_title), this.activity.getString(R.string.scan_invalid_txn_qr_alert_msg));
    }

    private void showNoInternetAlert() {
        showAlert(this.activity.getString(R.string.alert_internet_connection_error_title), this.activity.getString(R.string.alert_internet_connection_error_msg));
    }

    private void showWrongAccountQRScannedAlert() {
        showAlert(this.activity.getString(R.string.scan_qr_wrong_account_alert_title), this.activity.getString(R.string.scan_qr_wrong_account_alert_msg));
    }

    private void showInvalidQRCodeScannedAlert() {
        showAlert(this.activity.getString(R.string.scan_invalid_qr_alert_title), this.activity.getString(R.string.scan_invalid_qr_alert_msg));
    }

    /**
     * Runs on the UI thread, so it may be called from any thread.
     */
    private void showAlert(final String title, final String msg) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AssetManager assets = activity.getAssets();
                Typeface robotFont = null;
                // When assets are unavailable the dialog keeps its default font, because the
                // typeface calls below are skipped.
                if (assets != null) {
                    robotFont = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf");
                }

                final Dialog dialog = new Dialog(activity, R.style.MyDialogTheme);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View dialogLayout = inflater.inflate(R.layout.dlog_generic, null);
                // A ColorDrawable with value 0 is fully transparent, so only the inflated layout's
                // own background is visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.setContentView(dialogLayout);

                TextView tvTitle = (TextView) dialogLayout.findViewById(R.id.tvTitle);
                TextView tvMessage = (TextView) dialogLayout.findViewById(R.id.tvMessage);
                Button negativeButton = (Button) dialogLayout.findViewById(R.id.btnNegative);
                Button positiveButton = (Button) dialogLayout.findViewById(R.id.btnPositive);

                if (robotFont != null) {
                    tvTitle.setTypeface(robotFont);
                    tvMessage.setTypeface(robotFont);
                    positiveButton.setTypeface(robotFont);
                    negativeButton.setTypeface(robotFont);
                }

                tvTitle.setText(title);
                tvMessage.setText(msg);
                tvMessage.setGravity(Gravity.CENTER);

                // Only one button is shown, so dismissing the dialog always goes through the OK
                // handler below.
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(R.string.btn_ok);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        // Dismissing also finishes the host activity, so every alert ends the
                        // current screen rather than returning to scanning.
                        activity.finish();
                    }
                });

                dialog.show();

            }
        });
    }
}
