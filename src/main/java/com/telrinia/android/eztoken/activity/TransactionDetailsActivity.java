/*
 * Shows the details of a transaction received by push message or by scan, and lets the user
 * approve or reject it after whatever verification the transaction or the app settings require.
 * onCreate runs InitTask, which loads app data off the UI thread and then wires the buttons.
 * onResume copies the intent extras into fields, and the first window focus runs processTxData and
 * then parseTxData. parseTxData extracts the user, group, reference and auth type, finds the
 * stored account, saves the fields to the "tmpTxData" preferences and builds the detail views. A
 * button press goes through authButtonPressed and signTx to fingerprint, PIN or face/voice
 * verification, whose results arrive by callback or onActivityResult, and then on to doSignTx
 * (signed payload handed to ProcessingActivity) or generateTxOTP (offline scan). Because the
 * intent is rebuilt on every pause with only the payload and two flags, doSignTx reloads the other
 * fields from "tmpTxData".
 */
package com.telrinia.android.eztoken.activity;

import com.telrinia.ezbio.android.sdk.constants.Constants;
import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.handlers.TransactionDataHandler;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.manager.EzAccountManager;
import com.telrinia.android.eztoken.utils.KeystoreUtil;
import com.telrinia.android.eztoken.utils.TokenUtil;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.icicibank.icicidigitaltoken.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 *
 * This class displays transaction details present in the push message to the user
 *
 */

public class TransactionDetailsActivity extends SuperActivity {

    /**
     * Taken from the "gatewayUrl" extra, saved to "tmpTxData" by saveTxData and passed to
     * ProcessingActivity; onResume can reset it to null after a pause, so doSignTx and
     * handlePostEnrollAction read it back from the preferences.
     */
    private String gatewayURL=null;
    /**
     * txUid and txGid come from the parsed payload and, with txSno from the extras, select the
     * stored account; txRef is the transaction reference; pushMessage is the raw payload from the
     * "com.parse.Data" extra.
     */
    private String txGid = null, txUid = null, txRef="", txSno, pushMessage;
    private Button acceptBtn,rejectBtn;
    private EzAccount account;
    private TextView usrNameTxt,grpNameTxt;
    /**
     * isFromScan and isOffline both true selects the offline OTP path instead of signing;
     * autoProcess is decided in parseTxData; onWindowFocusChangedCalled makes processTxData run
     * only on the first focus of this instance.
     */
    private boolean isFromScan=false, autoProcess=false, onWindowFocusChangedCalled, isOffline=false;
    /**
     * txAuthType is read from the payload and selects the verification branch in signTx, with -1
     * meaning unset; txType 1 or 2 picks the window title; auth_action_type from the extras can
     * trigger authButtonPressed without a tap; txStatus holds the chosen action code.
     */
    private int txAuthType = -1, txType = -1,auth_action_type=-1, txStatus;
    /**
     * Several serial numbers from the "txSnos" extra; when present they take precedence over txSno
     * in the account lookup of parseTxData, but doSignTx looks the account up with txSno only.
     */
    private String[] txSnos;
    /**
     * One list element per transaction; displayTxDetails ignores the keys of each outer map and
     * turns every key/value pair of its value maps into a label row and a value row.
     */
    private ArrayList<LinkedHashMap<LinkedHashMap<String,String>,LinkedHashMap<String,String>>> transactionDetails;
    /**
     * Action codes stored in txStatus, passed to signing and also matched against the
     * auth_action_type extra.
     */
    private static final int APRROVE_MSG = 1,REJECT_MSG = 2;

    /**
     * The SuperActivity flags are set before super.onCreate runs; the heavy work then goes to
     * InitTask, so onCreate returns before app data is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        hasActionBar=true;
        EditActionEnabled=false;
        menuButtonEnabled=false;
        currentWindowTitle="";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transaction_details);

        setTypeface(findViewById(android.R.id.content));

        Intent loginIntent = getIntent();

        InitTask initializer = new InitTask(loginIntent);

        initializer.execute();

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and touch views; only doInBackground
     * runs on a worker thread.
     */
    class InitTask extends AsyncTask<Void, Void, Void>{

        /**
         * When the launch intent had extras, onStart swaps in a copy, so the extras onResume later
         * clears belong to that copy and this reference still sees the launch extras.
         */
        private Intent callingIntent;

        InitTask(Intent callingIntent){
            this.callingIntent=callingIntent;

        }
        @Override
        public void onPreExecute() {
            // The buttons are greyed and have no click listener yet, so taps before the app data
            // has loaded do nothing.
            acceptBtn = (Button)findViewById(R.id.acceptBtn);
            acceptBtn.setTypeface(mCodaTypeface);
            acceptBtn.setBackground(new ColorDrawable(Color.GRAY));

            rejectBtn = (Button)findViewById(R.id.rejectBtn);
            rejectBtn.setTypeface(mCodaTypeface);
            rejectBtn.setBackground(new ColorDrawable(Color.GRAY));

        }

        @Override
        public Void doInBackground(Void... params) {

            // A worker thread has no Looper by default; one is prepared only when missing, since
            // calling Looper.prepare twice on a thread throws.
            if (Looper.myLooper() == null)
            {
                Looper.prepare();
            }

            // Fills AppDataManager, whose PIN, fingerprint and biometric settings signTx and
            // parseTxData query later.
            AppDataManager.getInstance(TransactionDetailsActivity.this).loadAppData();

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {

            // Starts the biometric SDK; if that throws, init shows a toast and finishes the
            // activity, but the rest of this method still runs.
            init();

            // Removes every notification posted by the app, including the one that may have opened
            // this screen.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(mNotificationManager != null) {
                mNotificationManager.cancelAll();
            }

            // Without launch extras there is nothing to approve, so alert 15 is shown and the
            // buttons stay grey with no listener.
            if(callingIntent != null && callingIntent.getExtras() != null){

                acceptBtn = (Button)findViewById(R.id.acceptBtn);
                acceptBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        authButtonPressed(APRROVE_MSG);
                    }
                });
                acceptBtn.setEnabled(true);

                rejectBtn = (Button)findViewById(R.id.rejectBtn);
                rejectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        authButtonPressed(REJECT_MSG);
                    }
                });
                rejectBtn.setEnabled(true);

                // Ripple drawables need API 21 (Lollipop), so older devices get plain approve and
                // deny backgrounds.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    acceptBtn.setBackground(getResources().getDrawable(R.drawable.approve_btn_default));
                    rejectBtn.setBackground(getResources().getDrawable(R.drawable.deny_btn_default));
                } else {

                    acceptBtn.setBackground(getResources().getDrawable(R.drawable.ripplefx_approve));
                    rejectBtn.setBackground(getResources().getDrawable(R.drawable.ripplefx_deny));

                }

            }else{
                showAlert(15,TransactionDetailsActivity.this);
            }

        }
    }

    /**
     * Replaces the launch intent with a new one carrying the same extras, so clearing extras in
     * onResume does not alter the original intent object.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent startIntent = getIntent();
        if (startIntent != null) {
            Bundle startExtras = startIntent.getExtras();
            if (startExtras != null) {
                Intent foregroundInent = new Intent();
                foregroundInent.putExtras(startExtras);
                setIntent(foregroundInent);
            }
        }

    }

    /**
     * Leaves an intent with only the payload and the two flags, so the next onResume re-reads the
     * transaction; the other extras are not carried, which is why the saved "tmpTxData" values are
     * used later.
     */
    @Override
    public void onStop() {
        super.onStop();

        Intent backgroundIntent = new Intent();
        Bundle dataBundle = new Bundle();
        dataBundle.putString("com.parse.Data", pushMessage);
        dataBundle.putBoolean("isFromScan",isFromScan);
        dataBundle.putBoolean("isOffline",isOffline);
        backgroundIntent.putExtras(dataBundle);
        setIntent(backgroundIntent);

    }

    /**
     * Closes any OTP dialog still showing before the activity goes to the background, then
     * rebuilds the intent the same way onStop does.
     */
    @Override
    public void onPause() {

        super.onPause();

        if(otpDialog != null && otpDialog.isShowing())
            otpDialog.dismiss();

        Intent backgroundIntent = new Intent();
        Bundle dataBundle = new Bundle();
        dataBundle.putString("com.parse.Data",pushMessage);
        dataBundle.putBoolean("isFromScan",isFromScan);
        dataBundle.putBoolean("isOffline",isOffline);
        backgroundIntent.putExtras(dataBundle);

        setIntent(backgroundIntent);

    }

    /**
     * Saves the same three values that onPause and onStop keep, so a recreated activity can
     * rebuild its intent from them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("com.parse.Data", pushMessage);
        outState.putBoolean("isFromScan",isFromScan);
        outState.putBoolean("isOffline",isOffline);

    }

    /**
     * Runs before onResume on recreation, so the saved bundle becomes the extras onResume reads.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(savedInstanceState != null){
            Intent filterIntent = new Intent();
            filterIntent.putExtras(savedInstanceState);
            setIntent(filterIntent);
        }

    }

    /**
     * Runs before the first window focus, so the fields set here are ready when
     * onWindowFocusChanged calls processTxData.
     */
    @Override
    public void onResume() {

        super.onResume();

        Intent intent = getIntent();

        if (intent != null) {

            usrNameTxt = (TextView)findViewById(R.id.usrNameTxt);
            usrNameTxt.setTextColor(Color.BLACK);

            grpNameTxt = (TextView)findViewById(R.id.grpNameTxt);
            grpNameTxt.setTextColor(Color.BLACK);

            TextView usrNameLbl = (TextView)findViewById(R.id.usrNameLbl);
            usrNameLbl.setTypeface(mCodaTypeface,Typeface.BOLD);

            Bundle extras = intent.getExtras();
            if (extras!=null){

                // The channel is used only to recognise an empty message below.
                String action = extras.getString("com.parse.Channel");

                pushMessage = extras.getString("com.parse.Data");

                // Missing booleans read as false, and getInt with default -1 keeps
                // auth_action_type unset when the extra is absent.
                isFromScan= extras.getBoolean("isFromScan");

                isOffline = extras.getBoolean("isOffline");

                gatewayURL = extras.getString("gatewayUrl");

                auth_action_type = extras.getInt("auth_action_type", -1);

                txSnos = extras.getStringArray("txSnos");

                txSno = extras.getString("txSno", null);

                EzTokenApplication.printLog(">> onResume got txSnos as " + ((txSnos == null)?"null":Arrays.asList(txSnos)));
                EzTokenApplication.printLog(">> onResume got txSno as " + txSno);

                EzTokenApplication.printLog(">> onResume got txdata as " + pushMessage);

                // A message that is exactly "{}" with no channel carries no transaction, so the
                // user is sent home with is_push_welcome; the return skips clearing the extras.
                if(action == null && pushMessage != null && pushMessage.equals("{}")){
                    finish();
                    Intent returnIntent = new Intent(getApplicationContext(), HomeActivity.class);
                    returnIntent.putExtra("is_push_welcome", true);
                    returnIntent.putExtra("showSplash",false);
                    startActivity(returnIntent);
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    return;
                }

                // The extras are consumed once; after a pause the intent rebuilt by onPause or
                // onStop supplies them again.
                intent.replaceExtras((Bundle)null);

                // The push data saved in "pushDataPrefs" is dropped once it has been copied into
                // fields.
                clearPushDataPrefs();

            }
        }

    }

    /**
     * The first focus parses and shows the transaction; processTxData runs synchronously on the UI
     * thread between showing and dismissing the overlay.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus && !onWindowFocusChangedCalled){
            displayProgressOverlay();
            onWindowFocusChangedCalled = true;
            processTxData();
            dismissProgressOverlay();
        }else if(hasFocus){
            if(acceptBtn != null)
                acceptBtn.setEnabled(true);
            if(rejectBtn != null)
                rejectBtn.setEnabled(true);
        }

    }

    /**
     * This method is called when the user presses the accept or reject button.
     * Calls the signTx method
     *
     * @param action - authorise or reject transaction
     */
    private void authButtonPressed(int action){

        // Saved at once because doSignTx reloads txStatus from "tmpTxData", where saveTxData had
        // stored the value from before the press.
        txStatus = action;

        getSharedPreferences("tmpTxData", Context.MODE_PRIVATE).edit().putInt("txStatus", txStatus).apply();

        // Both buttons are disabled so a second tap cannot start a second verification; they are
        // enabled again on the next window focus.
        if(acceptBtn != null)
            acceptBtn.setEnabled(false);
        if(rejectBtn != null)
            rejectBtn.setEnabled(false);

        // An offline transaction needs no network, while an online one shows alert 10 instead of
        // signing when no network is available.
        if(isOffline){
            signTx(action);
        }else if(isNetworkAvailable()) {
            signTx(action);
        }else{
            showAlert(10,this);
        }

    }

    /**
     * This method constructs the signed tx data payload, using the secret PIN from the KeyStore if none is given, and hands it to ProcessingActivity
     *
     * @param pin - secret PIN
     */
    private void doSignTx(String pin) {
        EzTokenApplication.printLog(">> doSignTx enters...");

        // Restores the transaction fields from "tmpTxData", because returning from the PIN or
        // biometric screen runs onResume, which can reset gatewayURL, txSno and auth_action_type.
        loadTxData();

        // With no PIN given, the one stored in the keystore is used only if a PIN is set;
        // otherwise pin stays null.
        if (pin == null) {
            if (AppDataManager.getInstance(this).isPinSet()) {
                pin = KeystoreUtil.getInstance(this).getSecuredPIN(this);
            }
        }

        String bioHash, signedTxData;

        try {
            // The account is looked up by serial number only when txSno is known; the user id is
            // lowercased, as in parseTxData.
            String fetchedAcct = txSno == null ? EzAccountManager.getInstance(this).fetchEzAccount(txUid.toLowerCase(), txGid)
                    : EzAccountManager.getInstance(this).fetchEzAccount(txUid.toLowerCase(), txGid, txSno);
            // Offline tokens are signed with an empty bio hash; other tokens use the user's stored
            // bio hash.
            bioHash = TokenUtil.getInstance(this).loadEzAccount(fetchedAcct, getString(R.string.sdkKeystoreAlias)).isOfflineToken()?"":AppDataManager.getInstance(this).getUserBioHash();
            EzTokenApplication.printLog(">> doSignTx txSigdata set " + (bioHash != null && bioHash.length() > 0));
            EzTokenApplication.printLog(">> doSignTx gateway " + gatewayURL);

            signedTxData = TokenUtil.getInstance(this).getSignTxDataPayload(this, txUid, txGid, txSno, txRef, pin, getString(R.string.sdkKeystoreAlias), transactionDetails, bioHash, txStatus);

            // The signed payload is sent from ProcessingActivity
            clearTxData();

            // processAction 101 tells ProcessingActivity what to do with authData; this screen is
            // then finished so Back does not return to an already answered transaction.
            Intent authIntent = new Intent(this,ProcessingActivity.class);
            authIntent.putExtra("authData",signedTxData);
            authIntent.putExtra("processAction",101);
            authIntent.putExtra("txStatus",txStatus);
            authIntent.putExtra("gatewayUrl",gatewayURL);

            startActivity(authIntent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);

        } catch (Exception e) {

            // Any failure while loading the account or building the payload ends in an alert whose
            // button only closes the dialog.
            EzTokenApplication.printLog(">> doSignTx exception " + e.getMessage());

            showAlert(this.getString(R.string.error_title),getString(R.string.alert_cannot_process_tx_msg),this.getString(R.string.ok),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelDialog();
                }
            },null,null);

        }

    }

    /**
     * This method verifies the user with the security method required for the transaction, then signs it or generates an offline OTP
     *
     * @param txStatus - authorise or reject transaction
     */
    private void signTx(int txStatus){

        // Chooses how to verify the user: autoProcess skips verification, otherwise txAuthType
        // picks the method and each method ends in doSignTx, or in generateTxOTP for an offline
        // scan.
        EzTokenApplication.printLog(">> signTx enters "+txStatus);

        this.txStatus=txStatus;

        try {

            // autoProcess is true only when the payload asks for no specific method and the app
            // has no verification enabled.
            if(autoProcess){

                EzTokenApplication.printLog(">> no security enabled...");

                if(isFromScan && isOffline)
                    generateTxOTP(null);
                else
                    doSignTx(null);

            }else{

                EzTokenApplication.printLog(">> signTx txAuthType "+txAuthType);

                AppDataManager appDataManager = AppDataManager.getInstance(this);

                // For -1 and 0 the app's own settings decide, checked in the order fingerprint,
                // PIN, face/voice; for example, with fingerprint and PIN both enabled, only the
                // fingerprint prompt appears. Values outside -1 to 6 do nothing.
                switch (txAuthType){
                    case -1:
                    case 0:

                        if(appDataManager.isFingerScannerEnabled()){
                            doFingerprintAuthentication(new EzTokenSDK.AbsFingerprint(this){

                                @Override
                                public void fingerprintAuthenticated(int result, String reason) {
                                    // Only result 0 continues; any other result leaves the buttons
                                    // disabled until the window regains focus.
                                    if(result == 0){
                                        if(isFromScan && isOffline)
                                            generateTxOTP(null);
                                        else
                                            doSignTx(null);
                                    }

                                }
                            });
                        }else if(appDataManager.isPinEnabled()){
                            // Request 8004 comes back through onActivityResult with the entered
                            // PIN.
                            Intent enterPin = new Intent(this, PinActivity.class);
                            startActivityForResult(enterPin, 8004);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }else if(AppDataManager.getInstance(this).isBioAuthEnabled()){

                            // Liveness checking is turned on before each face/voice
                            // authentication, here and in doFaceVoiceAuth.
                            EzBioSDK.setUseLiveness(true);

                            Intent intent = new Intent(this, EzAuthenticationActivity.class);

                            intent.putExtra("user_id", AppDataManager.getInstance(this).getUserBioId());
                            // App-level face/voice verification accepts either face or voice; the
                            // outcome returns through request 4016.
                            intent.putExtra("auth_mode",Constants.AUTH_FACE_OR_VOICE);

                            startActivityForResult(intent, 4016);

                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }

                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 1:

                        // Types 1 to 4 all require a face-and-voice enrollment; doFaceVoiceAuth
                        // then narrows the mode by type.
                        if(EzBioSDK.isUserEnrolled(appDataManager.getUserBioId(), Constants.ENROLL_FACE_AND_VOICE)){
                            doFaceVoiceAuth();
                        }else{

                            String error="";

                            // Message by type: 1 face or voice, 2 face and voice, 3 face only,
                            // anything else (here only 4) voice only; tapping OK starts
                            // enrollment.
                            if(txAuthType == 1)
                                error = getString(R.string.tx_no_enroll_msg_face_or_voice);
                            else if(txAuthType == 2)
                                error = getString(R.string.tx_no_enroll_msg_face_and_voice);
                            else if(txAuthType == 3)
                                error = getString(R.string.tx_no_enroll_msg_face);
                            else
                                error = getString(R.string.tx_no_enroll_msg_voice);

                            showAlert(getString(R.string.tx_auth_profile_required), error,
                                    getString(R.string.button_ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            cancelDialog();
                                            enrollUser();
                                        }
                                    }, null, null);
                        }

                        break;
                    case 5:

                        // Type 5 requires device fingerprint hardware and at least one registered
                        // fingerprint, regardless of the app setting.
                        if(EzTokenSDK.isFingerprintSupported(this) && EzTokenSDK.isFingerprintRegistered(this)){

                            doFingerprintAuthentication(new EzTokenSDK.AbsFingerprint(this){

                                @Override
                                public void fingerprintAuthenticated(int result, String reason) {
                                    if(result == 0){
                                        if(isFromScan && isOffline)
                                            generateTxOTP(null);
                                        else
                                            doSignTx(null);
                                    }

                                }
                            });

                        }else{

                            String error="";

                            // Unsupported hardware is reported before an unregistered fingerprint,
                            // since registration cannot exist without support.
                            if(!EzTokenSDK.isFingerprintSupported(this))
                                error = getString(R.string.tx_no_fingerprint_supported);
                            else
                                error = getString(R.string.tx_no_fingerprint_registered);

                            showAlert(getString(R.string.tx_auth_profile_required), error,
                                    getString(R.string.button_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cancelDialog();
                                }
                            }, null, null);
                        }

                        break;

                    case 6:

                        // Type 6 requires a PIN; when none is set, SetPinActivity runs first
                        // (request 8001) and its success leads to PinActivity.
                        if(appDataManager.isPinSet()){
                            Intent enterPin = new Intent(this, PinActivity.class);
                            startActivityForResult(enterPin, 8004);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);

                        }else{
                            Intent setPin = new Intent(this, SetPinActivity.class);
                            startActivityForResult(setPin, 8001);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }

                        break;

                }
            }
        }catch (Exception e){

            // Unlike the signing failures, an error here sends the user home when the alert is
            // dismissed.
            showAlert(getString(R.string.error_title),getString(R.string.alert_cannot_process_tx_msg),getString(R.string.ok),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goHome();
                }
            },null,null);

        }

    }

    /**
     * Any failure starting the biometric SDK ends this screen after a short toast.
     */
    private void init() {
        try{
            EzTokenApplication.app.initEzBioSDK();
        }catch (Exception e){
            Toast.makeText(this,"EzBioSDK not initialized", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            finish();
        }

    }

    /**
     * A null or empty payload cannot be parsed, so alert 15 is shown instead.
     */
    private void processTxData() {

        EzTokenApplication.printLog(">> processTxData enters... "+pushMessage);

        if (pushMessage!=null && pushMessage.length()>0){
            parseTxData(pushMessage);
        }else{
            showAlert(15,this);
        }

    }

    /**
     * Request codes: 8004 PIN entry, 8001 PIN setup, 10001 enrollment, 4016 face/voice
     * authentication.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        switch (requestCode){
            case 8004:

                if (resultCode == RESULT_OK) {

                    // The PIN comes back in the "extra" string; the offline scan path accepts a
                    // null PIN and lets generateTxOTP fall back to the keystore, while online
                    // signing needs a non-empty PIN.
                    String pin = data.getStringExtra("extra");

                    if(isFromScan && isOffline)
                        generateTxOTP(pin);
                    else if(pin != null && pin.length() > 0)
                        doSignTx(pin);

                }

                break;
            case 8001:

                if (resultCode == RESULT_OK) {

                    // A newly set PIN must still be entered before the transaction proceeds.
                    Intent enterPin = new Intent(this, PinActivity.class);
                    startActivityForResult(enterPin, 8004);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);

                }

                break;
            case 10001:

                // EzEnrollActivity leaves its outcome in these prefs; its result code is 0 either way
                SharedPreferences enrollmentStatus = getSharedPreferences("enrollmentStatus", Context.MODE_PRIVATE);
                // 0 means success; -1, used when no outcome was stored, goes through the failure
                // branch. The preferences are cleared so a later result cannot reuse a stale
                // outcome.
                handlePostEnrollAction(enrollmentStatus.getInt("arg0", -1));
                enrollmentStatus.edit().clear().apply();

                break;

            case 4016:

                // EzAuthenticationActivity reports through the "authStatus" preferences; only code
                // 0 is success, and the value is cleared after each read.
                int authStatus = -1;

                SharedPreferences sharedPreferences = getSharedPreferences("authStatus", Context.MODE_PRIVATE);
                authStatus = sharedPreferences.getInt("authCode", -1);
                sharedPreferences.edit().clear().apply();

                if(authStatus == 0){

                    if(isFromScan && isOffline)
                        generateTxOTP(null);
                    else
                        doSignTx(null);

                } else {
                    showAlert(getString(R.string.auth_label), getString(R.string.auth_failed),
                            getString(R.string.button_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cancelDialog();
                                }
                            }, null, null);
                }

                break;
        }

    }

    /**
     * Removes every value in the "pushDataPrefs" preferences file.
     */
    private void clearPushDataPrefs(){
        getSharedPreferences("pushDataPrefs",MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * This method parses the tx details in the push message into the list of tx details to be displayed.
     *
     * @param txData - push message
     */
    private void parseTxData(String txData) {

        // Fills the transaction fields from the payload, finds the matching account, decides
        // autoProcess, saves the fields and shows the details; every failure shows an alert that
        // leads home.
        EzTokenApplication.printLog(">> parseTxData "+txData);

        // The pattern alternates pause and buzz lengths in milliseconds: wait 100, buzz 100, wait
        // 200, buzz 100, wait 200, buzz 100; -1 means it plays once.
        long[] pattern = {100,100,200,100,200,100};

        Vibrator vibe = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        if(vibe!=null) vibe.vibrate(pattern,-1);

        try {

            // Offline or scanned payloads use the offline detail format.
            if(isOffline || isFromScan)
                transactionDetails = TransactionDataHandler.getOfflineTransactionDetails(txData);
            else
                transactionDetails = TransactionDataHandler.getTransactionDetails(txData);

            if(transactionDetails != null && transactionDetails.size() > 0){

                EzTokenApplication.printLog(">> num of transactions parsed "+transactionDetails.size());

                // The field getters follow isOffline alone, so a scan that is not offline takes
                // its details from the offline parser but its fields from the online getters.
                if(isOffline) {
                    txAuthType = TransactionDataHandler.getOfflineTransactionAuthSecurityType(txData);
                    txUid = TransactionDataHandler.getOfflineTxUid(txData);
                    txGid = TransactionDataHandler.getOfflineTxGid(txData);
                    txRef = TransactionDataHandler.getOfflineTxRef(txData);
                    txType = TransactionDataHandler.getTransactionType(txData);
                }else {
                    txAuthType = TransactionDataHandler.getTransactionAuthSecurityType(txData);
                    txUid = TransactionDataHandler.getTxUid(txData);
                    txGid = TransactionDataHandler.getTxGid(txData);
                    txRef = TransactionDataHandler.getTxRef(txData);
                    txType = TransactionDataHandler.getTransactionType(txData);
                }

                EzTokenApplication.printLog(">> parseTxData obtained txAuthType: "+txAuthType);

                String fetchedAcct;

                EzAccountManager ezAccountManager = EzAccountManager.getInstance(getApplicationContext());

                // Lookup order: with neither serial input, user and group only; with only txSno,
                // that serial; whenever txSnos is present, the array wins over txSno.
                if(txSnos == null && txSno == null)
                    fetchedAcct = ezAccountManager.fetchEzAccount(txUid.toLowerCase(), txGid);
                else if(txSnos == null)
                    fetchedAcct = ezAccountManager.fetchEzAccount(txUid.toLowerCase(),txGid,txSno);
                else
                fetchedAcct = ezAccountManager.fetchEzAccount(txUid.toLowerCase(),txGid,txSnos);

                // No stored account matches, so nothing is saved or displayed.
                if(fetchedAcct == null){
                    showAlert(getString(R.string.error_title),getString(R.string.alert_cannot_process_tx_msg),getString(R.string.ok),new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goHome();
                        }
                    },null,null);
                    return;
                }

                account = TokenUtil.getInstance(this).loadEzAccount(fetchedAcct, getString(R.string.sdkKeystoreAlias));

                EzTokenApplication.printLog(">> account biohash set "+(account.getTokenBioHash() != null));
                EzTokenApplication.printLog(">> app biohash set "+(AppDataManager.getInstance(this).getUserBioHash() != null));

                if(account == null){
                    showAlert(getString(R.string.error_title),getString(R.string.alert_cannot_process_tx_msg),getString(R.string.ok),new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goHome();
                        }
                    },null,null);
                    return;
                }

                AppDataManager appDataManager = AppDataManager.getInstance(this);

                // Example: txAuthType 0 with PIN, fingerprint and face/voice all off gives true;
                // txAuthType 6 gives false whatever the settings.
                autoProcess = ((txAuthType == 0 || txAuthType == -1) && !appDataManager.isPinEnabled()
                        && !appDataManager.isFingerScannerEnabled() && !appDataManager.isBioAuthEnabled());

                EzTokenApplication.printLog(">> resolved autoProcess "+autoProcess);

                // Saved before display because displayTxDetails can call authButtonPressed right
                // away, and the path to doSignTx reloads these values from "tmpTxData".
                saveTxData();

                displayTxDetails();

            }else{
                showAlert(getString(R.string.error_title),getString(R.string.alert_cannot_process_tx_msg),getString(R.string.ok),new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goHome();
                    }
                },null,null);
            }
        }catch (Exception e1){
            EzTokenApplication.printLog(">> Exception ex "+ e1.getMessage());
            showAlert(getString(R.string.error_title),getString(R.string.alert_cannot_process_tx_msg),getString(R.string.ok),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goHome();
                }
            },null,null);
        }
    }

    /**
     * Opens the home screen without the splash; this activity is not finished here.
     */
    private void goHome(){
        Intent home = new Intent(this,HomeActivity.class);
        home.putExtra("showSplash",false);
        startActivity(home);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * This method displays the parsed tx details
     */
    private void displayTxDetails() {

        try {
            // Account service name and user id fill the header; the rows below are built from
            // transactionDetails.
            findViewById(R.id.usrNameLbl).setVisibility(View.VISIBLE);
            grpNameTxt.setText(account.getServiceName());
            usrNameTxt.setText(txUid);

            // Type 1 shows a login-request title, type 2 a transaction-request title; any other
            // value keeps the empty title set in onCreate.
            if(txType !=-1 && txType > 0){
                if(txType == 1)
                    updateWindowTitle(getString(R.string.login_request));
                else if(txType == 2)
                    updateWindowTitle(getString(R.string.tx_request));
            }

            LinearLayout listingLayout = (LinearLayout) findViewById(R.id.tableLayout);
            // Clearing first means a repeated call does not stack a second copy of the rows.
            listingLayout.removeAllViews();

            usrNameTxt.setTextColor(Color.BLACK);
            setTypeface(usrNameTxt);
            usrNameTxt.setTextSize(20.0f);

            int txIndex = 0;

            // Headers appear only for more than one transaction, numbered from 1 by the
            // pre-increment; for example three transactions give headers 1, 2 and 3.
            boolean addHeader = transactionDetails.size()>1;

            for(LinkedHashMap txIndices : transactionDetails){

                if(addHeader){

                    LinearLayout headingLayout = new LinearLayout(this);
                    headingLayout.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    buttonParams.topMargin = 20;
                    buttonParams.bottomMargin = 20;

                    headingLayout.setLayoutParams(buttonParams);
                    // Context.getColor(int) exists only from API 23 (M); older devices use the
                    // Resources call.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                        headingLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                    } else {
                        headingLayout.setBackgroundColor(getColor(R.color.actionbarcolor));

                    }

                    String txHdr = getString(R.string.transaction_header, ++txIndex);
                    TextView lbl = new TextView(this);
                    lbl.setTextColor(Color.WHITE);
                    lbl.setText(txHdr);
                    lbl.setTextSize(20.0f);
                    lbl.setTypeface(mCodaTypeface,Typeface.BOLD);
                    lbl.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    textParams.gravity = Gravity.CENTER;
                    textParams.topMargin = 10;
                    textParams.bottomMargin = 10;
                    lbl.setLayoutParams(textParams);

                    headingLayout.addView(lbl);

                    listingLayout.addView(headingLayout);
                }

                EzTokenApplication.printLog(">> got txn detail " + txIndices);

                // Only the values of each outer map are shown; its keys are never displayed.
                Collection<LinkedHashMap<String, String>> transactionKeyValue = txIndices.values();

                EzTokenApplication.printLog(">> got display values " + transactionKeyValue);

                for (LinkedHashMap<String, String> keyValue : transactionKeyValue) {

                    for (String key : keyValue.keySet()) {

                        String value = keyValue.get(key);

                        // A value equal to the service name, ignoring case, is skipped because
                        // grpNameTxt already shows it.
                        if (value != null && value.equalsIgnoreCase(account.getServiceName())) {
                            continue;
                        }

                        TextView titleText = new TextView(this);

                        // Each pair becomes a vertical pane with the bold key above its value,
                        // both centred.
                        LinearLayout keyValPane = new LinearLayout(this);
                        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        subParams.gravity = Gravity.CENTER;
                        keyValPane.setLayoutParams(subParams);
                        keyValPane.setOrientation(LinearLayout.VERTICAL);

                        titleText.setTextColor(Color.BLACK);
                        titleText.setText(key);
                        titleText.setTextSize(20.0f);
                        titleText.setTypeface(mCodaTypeface,Typeface.BOLD);
                        titleText.setGravity(Gravity.CENTER);

                        titleText.setLayoutParams(subParams);

                        TextView descText = new TextView(this);
                        descText.setTypeface(mCodaTypeface);
                        descText.setText(value);
                        descText.setTextColor(Color.BLACK);
                        descText.setTextSize(20.0f);
                        descText.setGravity(Gravity.CENTER);

                        titleText.setLayoutParams(subParams);

                        keyValPane.addView(titleText);
                        keyValPane.addView(descText);

                        listingLayout.addView(keyValPane);

                    }

                }

            }

            // An offline scan has nothing to send, so approve and reject are replaced by a single
            // OTP button, which always approves.
            if (isFromScan && isOffline) {

                ((LinearLayout)findViewById(R.id.controls_layout)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.gen_otp_layout)).setVisibility(View.VISIBLE);

                Button otpBtn = (Button)findViewById(R.id.otpBtn);

                otpBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        authButtonPressed(APRROVE_MSG);
                    }
                });

            }else if(auth_action_type == APRROVE_MSG || auth_action_type == REJECT_MSG){
                EzTokenApplication.printLog(">> auth_action_type is "+auth_action_type+", so proceeding to authenticate");
                authButtonPressed(auth_action_type);
            }


        }
        catch(Exception e1){
            // A layout or data error here shows the alert that leads home.
            EzTokenApplication.printLog(">> displayTxDetails exception "+e1.getMessage());
            e1.printStackTrace();
            showAlert(getString(R.string.error_title),getString(R.string.alert_cannot_process_tx_msg),getString(R.string.ok),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goHome();
                }
            },null,null);
        }

    }

    /**
     * This method is used to generate local offline tx to generate OTP without any network calls
     *
     * @param pin - secret PIN of the user
     */
    private void generateTxOTP(String pin) {

        // The overlay is dismissed here only in the error branch, when the alert's button is
        // tapped.
        displayProgressOverlay();

        if (pin == null) {
            if (AppDataManager.getInstance(this).isPinSet()) {
                pin = KeystoreUtil.getInstance(this).getSecuredPIN(this);
            }
        }

        // Unlike doSignTx, the user's bio hash is used without checking whether the token is
        // offline.
        String signedTxData, bioHash = AppDataManager.getInstance(this).getUserBioHash();

        try {

            // Uses txUid and txGid set by parseTxData directly, without loadTxData, and does not
            // pass txSno or txRef.
            signedTxData = TokenUtil.getInstance(this).getOfflineTxOTP(this, txUid, txGid, pin, getString(R.string.sdkKeystoreAlias), transactionDetails, bioHash);

            // The generated OTP is shown to the user rather than sent anywhere.
            displayOTPDialog(signedTxData);

        } catch (Exception e) {

            showAlert(getString(R.string.error_title), getString(R.string.alert_cannot_process_tx_msg), getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissProgressOverlay();
                    goHome();
                }
            }, null, null);

        }
    }

    /**
     * From API 23 (M), camera and microphone permissions are requested one at a time (9001, then
     * 9002), and onRequestPermissionsResult continues the chain; older versions grant them at
     * install and go straight to enrollment.
     */
    private void enrollUser() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 9001);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 9002);
            } else {

                Intent intent = new Intent(this, EzEnrollActivity.class);

                intent.putExtra("user_id", AppDataManager.getInstance(this).getUserBioId());
                intent.putExtra("enrollment_type", Constants.ENROLL_FACE_AND_VOICE);
                // The enrollment outcome returns as request 10001 and is read from the
                // "enrollmentStatus" preferences.
                startActivityForResult(intent, 10001);
            }
        } else {
            Intent intent = new Intent(this, EzEnrollActivity.class);

            intent.putExtra("user_id", AppDataManager.getInstance(this).getUserBioId());
            intent.putExtra("enrollment_type", Constants.ENROLL_FACE_AND_VOICE);
            startActivityForResult(intent, 10001);
        }
    }

    /**
     * Maps the transaction type to an SDK mode: 4 voice only, 2 face and voice, 3 face only, and
     * anything else, including 1, face or voice.
     */
    private void doFaceVoiceAuth() {

        int authMode;

        switch (txAuthType) {
            case 4:
                authMode = Constants.AUTH_VOICE_ONLY;
                break;
            case 2:
                authMode = Constants.AUTH_FACE_AND_VOICE;
                break;
            case 3:
                authMode = Constants.AUTH_FACE_ONLY;
                break;
            default:
                authMode = Constants.AUTH_FACE_OR_VOICE;
                break;
        }

        EzBioSDK.setUseLiveness(true);

        Intent intent = new Intent(this, EzAuthenticationActivity.class);

        intent.putExtra("user_id", AppDataManager.getInstance(this).getUserBioId());
        intent.putExtra("auth_mode", authMode);

        // The result is read in onActivityResult under request 4016 from the "authStatus"
        // preferences.
        startActivityForResult(intent, 4016);

        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * After a successful enrollment, stores the new biometric hash, sends it to the gateway and
     * then authenticates; any other response only shows an enrollment error.
     */
    private void handlePostEnrollAction(int response) {
        EzTokenApplication.printLog(">> handlePostEnrollAction enters " + response);

        if (response == 0) {

            EzTokenApplication.printLog(">> enrollment success...");

            try {

                String bioHash = EzBioSDK.getBiometricHash(AppDataManager.getInstance(this).getUserBioId(), Constants.ENROLL_FACE_AND_VOICE);

                EzTokenApplication.printLog(">> enrollment bioHash set " + (bioHash != null));

                // Surrounding whitespace is removed before storing; a null hash is stored as null.
                if(bioHash != null)
                    bioHash = bioHash.trim();

                EzTokenApplication.printLog(">> handlePostEnrollAction setting app biohash...");

                AppDataManager.getInstance(this).setUserBioHash(bioHash);

                EzTokenApplication.printLog(">> handlePostEnrollAction app biohash set...");

                // gatewayURL is read from "tmpTxData" because onResume, after the enrollment
                // screen closes, can reset the field from an intent that no longer carries it.
                gatewayURL = getSharedPreferences("tmpTxData", Context.MODE_PRIVATE).getString("gatewayUrl",null);

                EzTokenApplication.printLog(">> handlePostEnrollAction retrieved gatewayURL " + gatewayURL);

                sendBiometricDataPayload(true, gatewayURL, false, new SendBioHashDelegate() {
                    @Override
                    public void onBioHashSent(int result) {
                        EzTokenApplication.printLog(">> handlePostEnrollAction onBioHashSent " + result);
                        // A non-negative result means the hash was accepted and authentication
                        // follows; a negative one undoes the enrollment so it does not stay stored
                        // unused.
                        if (result >= 0)
                            doFaceVoiceAuth();
                        else
                            deleteFaceVoiceEnrollment();
                    }
                });

            } catch (Exception e) {
                EzTokenApplication.printLog(">> handlePostEnrollAction exception " + e.getMessage());
                deleteFaceVoiceEnrollment();
            }
        } else {

            showAlert(getString(R.string.error_title), getString(R.string.enroll_error), getString(R.string.button_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                        }
                    }, null, null);

        }
    }

    /**
     * Deletes the face-and-voice enrollment; only when the deletion callback reports no error are
     * the stored hash and the "biometricHashSent" flag reset.
     */
    private void deleteFaceVoiceEnrollment() {
        try {
            EzBioSDK.deleteUser(AppDataManager.getInstance(this).getUserBioId(), Constants.ENROLL_FACE_AND_VOICE, new EzBioSDK.DeleteUICallback() {
                @Override
                public void updateUI(Exception e) {
                    if (e == null) {
                        AppDataManager.getInstance(TransactionDetailsActivity.this).setUserBioHash(null);
                        getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putBoolean("biometricHashSent", false).apply();
                    }
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The error alert is shown straight away, without waiting for the deletion callback.
        showAlert(getString(R.string.error_title), getString(R.string.enroll_error), getString(R.string.button_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog();
                    }
                }, null, null);
    }

    /**
     * A denied permission ends the chain silently; granting the camera moves on to the microphone,
     * or to enrollment if that is already granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 9001:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 9002);
                    } else {
                        Intent intent = new Intent(this, EzEnrollActivity.class);
                        intent.putExtra("user_id", AppDataManager.getInstance(this).getUserBioId());
                        intent.putExtra("enrollment_type", Constants.ENROLL_FACE_AND_VOICE);
                        startActivityForResult(intent, 10001);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
                break;
            case 9002:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After the microphone grant, enrollment starts with only the user id extra.
                    Intent intent = new Intent(this, EzEnrollActivity.class);
                    intent.putExtra("user_id", AppDataManager.getInstance(this).getUserBioId());
                    startActivityForResult(intent, 10001);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
                break;
        }
    }

    /**
     * Persists the fields that doSignTx and handlePostEnrollAction need after the activity has
     * been paused and its extras replaced.
     */
    private void saveTxData(){

        SharedPreferences txDataPrefs = getSharedPreferences("tmpTxData",MODE_PRIVATE);
        txDataPrefs.edit().putString("gatewayUrl",gatewayURL).apply();
        txDataPrefs.edit().putString("txUid",txUid).apply();
        txDataPrefs.edit().putString("txGid",txGid).apply();
        txDataPrefs.edit().putString("txRef",txRef).apply();
        txDataPrefs.edit().putString("txSno",txSno).apply();
        txDataPrefs.edit().putInt("txStatus",txStatus).apply();
        txDataPrefs.edit().putInt("auth_action_type",auth_action_type).apply();

        EzTokenApplication.printLog(">> saving "+gatewayURL+", "+txSno+", "+txUid+", "+txGid+", "+txRef+", "+txStatus);

    }

    /**
     * Called once the signed payload is built and on Back, so a later transaction never reads
     * these values.
     */
    private void clearTxData(){
        getSharedPreferences("tmpTxData",MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Missing entries give null strings and -1 codes, so txRef can become null here even though
     * the field starts as an empty string.
     */
    private void loadTxData(){

        SharedPreferences txDataPrefs = getSharedPreferences("tmpTxData",MODE_PRIVATE);
        gatewayURL = txDataPrefs.getString("gatewayUrl",null);
        txUid = txDataPrefs.getString("txUid",null);
        txGid = txDataPrefs.getString("txGid",null);
        txRef = txDataPrefs.getString("txRef",null);
        txSno = txDataPrefs.getString("txSno",null);
        txStatus = txDataPrefs.getInt("txStatus",-1);
        auth_action_type = txDataPrefs.getInt("auth_action_type",-1);

        EzTokenApplication.printLog(">> retrieved "+gatewayURL+", "+txSno+", "+txUid+", "+txGid+", "+txRef+", "+txStatus+", "+auth_action_type);

    }

    @Override
    public void onBackPressed() {
        // Back discards both the push data and the saved transaction, then returns home the same
        // way an empty push message does.
        super.onBackPressed();

        clearPushDataPrefs();

        clearTxData();

        finish();

        Intent returnIntent = new Intent(getApplicationContext(), HomeActivity.class);
        returnIntent.putExtra("is_push_welcome", true);
        returnIntent.putExtra("showSplash",false);
        startActivity(returnIntent);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);



    }

}
