/*
 * Shows the list of stored token accounts and runs the flows started from it: generating a
 * one-time password (OTP), adding or rescanning an account by QR code, showing account details and
 * deleting accounts. onCreate shows a loading layout and starts AppInstanceInitializerTask. That
 * task's onPostExecute calls fillList to build the list with EzAccountArrayAdapter, unless
 * checkIfPushDataExists returns true. A key tap runs generateOTP, which picks fingerprint, the PIN
 * screen, the face/voice screen or direct generation from the account's access control type.
 * Results come back through onActivityResult, onRequestPermissionsResult or a fingerprint
 * callback, and a successful check ends in generateOTPInner. The inherited otpBtnPressed flag, the
 * static isEditMode, currentPermAction and the tapped-account fields carry state between these
 * callbacks.
 */
package com.telrinia.android.eztoken.activity;

import com.telrinia.ezbio.android.sdk.constants.Constants;
import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.barcode.BarcodeCaptureActivity;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.manager.EzAccountManager;
import com.telrinia.android.eztoken.utils.KeystoreUtil;
import com.telrinia.android.eztoken.utils.RASPUtil;
import com.telrinia.android.eztoken.utils.TokenUtil;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.icicibank.icicidigitaltoken.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses menuButton, editAction, mCodaTypeface, otpBtnPressed, showAlert and cancelDialog without
 * declaring them, so they come from SuperActivity and are shared with it.
 */
public class HomeActivity extends SuperActivity {
    /**
     * Intent extra read once in onCreate and then removed, so a later read of the same intent
     * returns the default false instead of switching edit mode on again.
     */
    private static final String IS_EDIT_MODE = "editMode";
    /**
     * Static, so every HomeActivity instance shares one edit state and it outlives a recreated
     * activity. getView reads it while binding each row to choose between the delete button and
     * the key button.
     */
    private static boolean isEditMode;
    /**
     * Row string of the account whose OTP is being produced. generateOTP sets it, and
     * generateOTPInner reads it later, possibly from a fingerprint callback or onActivityResult
     * long after the tap.
     */
    private String currentSelectedTokenKey;

    /**
     * Set by animateRemoval so the next fillListInner calls notifyDataSetChanged on the freshly
     * attached adapter; cleared as soon as it is used.
     */
    private boolean updateAdapter = false;
    private EzAccountArrayAdapter ezAdapter = null;
    private ListView accountList = null;
    /**
     * Row whose delete button was tapped last. animateItemDeletion and animateRemoval act on this
     * view once the removal is confirmed.
     */
    private View rowViewToRemove;

    private Dialog appLockedDialog;

    /**
     * Access control type read from the selected account; only the switch in generateOTP uses it.
     */
    private int tokenSecurityType;
    /**
     * Which flow last asked for permissions or the scanner: 0 is the add-account scan from
     * showScanQrAlert, 1 is face/voice authentication from generateOTP, and 2 is a rescan from the
     * bottom sheet. It stays -1 until the first call. onRequestPermissionsResult branches on it,
     * and it is also passed to the scanner as scanMode.
     */
    private int currentPermAction = -1;
    /**
     * Group, user and service name of the row last tapped. They are copied into the scanner intent
     * only when currentPermAction is 2.
     */
    private String tappedAcctGID;
    private String tappedAcctUID;
    private String tappedAcctSvcName;

    /**
     * Intent that started this activity or was last delivered through onNewIntent.
     */
    private Intent callingIntent;

    /**
     * Face/voice mode from 1 to 4, set just before checkPermissions(1). goForFaceVoiceAuth maps it
     * to an auth_mode extra, and any other value gets the same mode as 1.
     */
    private int faceVoiceAuthType;

    /**
     * The shared action-bar flags and the window title are assigned before super.onCreate runs.
     * The loading layout stays on screen until fillListInner replaces it with the list.
     */
    @TargetApi(value = Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SuperActivity.hasActionBar = true;
        SuperActivity.EditActionEnabled = true;
        SuperActivity.menuButtonEnabled = true;
        SuperActivity.hasBackButtonEnabled = false;
        currentWindowTitle = getString(R.string.app_name);
        super.onCreate(savedInstanceState);

        // When checkDeXEnabled returns true, only alert 35 is shown. No content view is set, init
        // is not posted and no data is loaded, so the list never appears.
        if (checkDeXEnabled()) {
            showAlert(35, this);
        } else {
            setContentView(R.layout.home_loading);
            callingIntent = getIntent();
            // Posting to the main looper runs init after onCreate returns, once the loading layout
            // is already set, instead of blocking creation.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            });

            if (callingIntent != null) {
                isEditMode = callingIntent.getBooleanExtra(IS_EDIT_MODE, false);
                callingIntent.removeExtra(IS_EDIT_MODE);
            }

            // The menu stays disabled until fillListInner re-enables it, so settings cannot be
            // opened before the account list exists.
            menuButton.setClickable(false);
            menuButton.setEnabled(false);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            });

            // App data loads on a background thread; the list is built only after the task's
            // onPostExecute runs.
            final AppDataManager instance = AppDataManager.getInstance(this);
            new AppInstanceInitializerTask(this, instance).execute();
        }
    }

    /**
     * Runs when an intent reaches the existing instance. After an activation, edit mode is turned
     * off and the list is rebuilt. preRegisterGCM is called only for a non-empty serviceName, and
     * the gateway URL passed with it may be null. checkIfPushDataExists runs for every delivered
     * intent, whether or not it finished an activation.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EzTokenApplication.printLog(">> HomeActivity onNewIntent fired...");
        callingIntent = intent;
        if (callingIntent == null) {
            callingIntent = getIntent();
        }

        EzTokenApplication.printLog(">>> onNewIntent callingIntent null ? "+(callingIntent==null));
        if (callingIntent != null) {
            boolean justFinishedActivation = callingIntent.getBooleanExtra("justFinishedActivation", false);
            EzTokenApplication.printLog(">> HomeActivity justFinishedActivation "+justFinishedActivation);
            if (justFinishedActivation) {
                String serviceName = callingIntent.getStringExtra("serviceName");
                String gatewayURL = callingIntent.getStringExtra("pushRegistrationGateway");
                EzTokenApplication.printLog(">> HomeActivity serviceName "+serviceName);
                EzTokenApplication.printLog(">> HomeActivity gatewayURL "+gatewayURL);
                isEditMode = false;
                fillList();
                if (serviceName != null && serviceName.length() > 0) {
                    preRegisterGCM(this, serviceName, gatewayURL);
                }
            }
        }
        checkIfPushDataExists();
    }

    /**
     * The edit action's listener is registered again on every resume. The label is switched to
     * "done" here only when edit mode is already on.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isEditMode) {
            ((TextView) editAction).setText(R.string.done);
            editAction.invalidate();
        }

        editAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountList != null) {
                    // Flipping the static flag and notifying the adapter rebinds every visible
                    // row, so each row's getView swaps its delete and key buttons.
                    isEditMode = !isEditMode;
                    ((EzAccountArrayAdapter)accountList.getAdapter()).notifyDataSetChanged();
                    // Timer tasks run on a background thread, so the label change goes through a
                    // Handler created here on the main thread. The label updates about 100 ms
                    // after the tap, and the timer cancels itself after its single run.
                    Handler.Callback callback = new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            updateEditText();
                            return true;
                        }
                    };
                    final Handler handler = new Handler(callback);
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0);
                            timer.cancel();
                        }
                    }, 100);
                }
            }
        });
    }

    /**
     * Sets the edit action text to match isEditMode. It must run on the main thread because it
     * touches a view.
     */
    private void updateEditText() {
        if (isEditMode) {
            ((TextView)editAction).setText(R.string.done);
        } else {
            ((TextView)editAction).setText(R.string.edit);
        }
        editAction.invalidate();
    }

    /**
     * currentActivity names this class only while the window has focus. onPause, onStop and
     * onDestroy set it back to null.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            EzTokenApplication.currentActivity = HomeActivity.class;
        } else {
            EzTokenApplication.currentActivity = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appLockedDialog != null && appLockedDialog.isShowing()) {
            appLockedDialog.dismiss();
            appLockedDialog = null;
        }
        EzTokenApplication.currentActivity = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        EzTokenApplication.currentActivity = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EzTokenApplication.currentActivity = null;
    }

    /**
     * Produces and shows the OTP for currentSelectedTokenKey. With a null userPin, the PIN comes
     * from KeystoreUtil.getSecuredPIN; a PIN returned by PinActivity is used as given. A null or
     * empty OTP and any exception lead to the same error alert, whose OK button clears
     * otpBtnPressed, hides the overlay and closes the dialog. On success, displayOTPDialog takes
     * over.
     */
    private void generateOTPInner(final String userPin) {
        EzTokenApplication.printLog(">> generateOTPInner for " + currentSelectedTokenKey);
        // The progress overlay shown here is hidden by the error alert's button on failure.
        displayProgressOverlay();
        try {
            String pin = userPin;
            // Every path except the PIN screen passes null, so those paths rely on the securely
            // stored PIN.
            if (pin == null) {
                final KeystoreUtil instance = KeystoreUtil.getInstance(this);
                pin = instance.getSecuredPIN(this);
            }

            final TokenUtil tokenUtil = TokenUtil.getInstance(this);
            final String tokenOTP = tokenUtil.generateOTP(this, currentSelectedTokenKey,
                    pin, getString(R.string.sdkKeystoreAlias));
            if (tokenOTP == null || tokenOTP.length() <= 0) {
                EzTokenApplication.printLog(">> generateOTPInner received null otp ");
                showAlert(getString(R.string.error_title),
                        getString(R.string.generate_otp_error_message),
                        getString(R.string.button_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                otpBtnPressed = false;
                                dismissProgressOverlay();
                                cancelDialog();
                            }
                        }, null, null);
            } else {
                displayOTPDialog(tokenOTP);
            }
        } catch (Exception e) {
            EzTokenApplication.printLog(">> generateOTPInner exception " + e.getMessage());
            showAlert(getString(R.string.error_title),
                    getString(R.string.generate_otp_error_message),
                    getString(R.string.button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            otpBtnPressed = false;
                            dismissProgressOverlay();
                            cancelDialog();
                        }
                    }, null, null);
            e.printStackTrace();
        }
    }

    /**
     * Entry point when a row's key button is tapped. The device environment check runs first, then
     * the account's access control type picks the route. Type -1 follows app settings in the order
     * fingerprint, face/voice, PIN, none. Types 0 and unknown values generate the OTP at once.
     * Type 5 asks for a fingerprint, 6 opens PinActivity, and 1 to 4 go to face/voice through
     * checkPermissions(1) with the matching faceVoiceAuthType.
     */
    private void generateOTP(final String tokenKey) {
        EzTokenApplication.printLog(">> otpBtnPressed ? " + otpBtnPressed);
        EzTokenApplication.printLog(">> generateOTP " + tokenKey);
        // This guard keeps a second tap from starting another OTP flow while one is pending. Every
        // path that ends the flow without showing the OTP must clear it. The error dialogs, the
        // enrolment-required alert, a cancelled PIN screen and fingerprint status 1 do so.
        if (otpBtnPressed) {
            return;
        }
        otpBtnPressed = true;
        currentSelectedTokenKey = tokenKey;
        try {
            final RASPUtil instance = RASPUtil.getInstance(this);
            // An insecure environment is turned into an exception so it reaches the same catch
            // block, and the same error alert, as any other failure.
            final boolean securityStatus = instance.isDeviceEnviromentSecure(this);
            if (!securityStatus) {
                throw new Exception("Unable to generate OTP");
            }
            final TokenUtil tokenUtil = TokenUtil.getInstance(this);
            // A null account from getEzAccount throws NullPointerException here, which the catch
            // below turns into the generic OTP error.
            tokenSecurityType =
                    tokenUtil.getEzAccount(this, tokenKey,
                            getString(R.string.sdkKeystoreAlias)).getAccessControlType();
            EzTokenApplication.printLog(">> generateOTP tokenSecurityType " + tokenSecurityType);
            switch (tokenSecurityType) {
                // Type -1 defers to the app settings. For example, with the fingerprint scanner
                // off and bio auth on, faceVoiceAuthType becomes 1 and the face/voice screen
                // follows. With none of the three enabled, the OTP is generated without any check.
                case -1: {
                    final AppDataManager appDataManager = AppDataManager.getInstance(this);
                    final boolean fingerScannerEnabled = appDataManager.isFingerScannerEnabled();
                    if (fingerScannerEnabled) {
                        doFingerprintAuthentication(new EzTokenSDK.AbsFingerprint(this) {
                            @Override
                            public void fingerprintAuthenticated(int authStatus, String signedData) {
                                // Statuses 0 and 2 both generate the OTP with the stored PIN.
                                // Status 1 ends the flow and releases the guard so the key can be
                                // tapped again.
                                switch (authStatus) {
                                    case 0:
                                    case 2:
                                        generateOTPInner(null);
                                        return;
                                    case 1:
                                        otpBtnPressed = false;
                                        return;
                                }
                            }
                        });
                    } else if (appDataManager.isBioAuthEnabled()) {
                        faceVoiceAuthType = 1;
                        checkPermissions(1, null);
                    } else if (appDataManager.isPinEnabled()) {
                        Intent pinVerificationIntent = new Intent(this, PinActivity.class);
                        // The PIN screen's answer comes back in onActivityResult under request
                        // code 8004, carrying the entered PIN.
                        startActivityForResult(pinVerificationIntent, 8004);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    } else {
                        generateOTPInner(null);
                    }
                    break;
                }
                case 0: {
                    generateOTPInner(null);
                    break;
                }
                // Type 5 always asks for a fingerprint, whatever the app-level fingerprint setting
                // is.
                case 5: {
                    doFingerprintAuthentication(new EzTokenSDK.AbsFingerprint(this) {
                        @Override
                        public void fingerprintAuthenticated(int authStatus, String signedData) {
                            EzTokenApplication.printLog(">> HomeActivity fingerprintAuthenticated "
                                    + authStatus);
                            switch (authStatus) {
                                case 0:
                                case 2:
                                    generateOTPInner(null);
                                    return;
                                case 1:
                                    otpBtnPressed = false;
                                    return;
                            }
                        }
                    });
                    break;
                }
                // Type 6 always goes to the PIN screen, the same as the PIN branch of type -1.
                case 6: {
                    Intent pinVerificationIntent = new Intent(this, PinActivity.class);
                    startActivityForResult(pinVerificationIntent, 8004);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    break;
                }
                // Cases 1 to 4 differ only in faceVoiceAuthType. checkPermissions(1) gets camera
                // and audio access before goForFaceVoiceAuth reads that field.
                case 1: {
                    faceVoiceAuthType = 1;
                    checkPermissions(1, null);
                    break;
                }
                case 2: {
                    faceVoiceAuthType = 2;
                    checkPermissions(1, null);
                    break;
                }
                case 3: {
                    faceVoiceAuthType = 3;
                    checkPermissions(1, null);
                    break;
                }
                case 4: {
                    faceVoiceAuthType = 4;
                    checkPermissions(1, null);
                    break;
                }
                // Unknown access control types fall back to generating the OTP with the stored PIN
                // and no user check.
                default: {
                    generateOTPInner(null);
                    break;
                }
            }
        } catch (Exception e) {
            EzTokenApplication.printLog(">> generateOTP:: exception " + e.getMessage());
            showAlert(getString(R.string.error_title),
                    getString(R.string.generate_otp_error_message),
                    getString(R.string.button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            otpBtnPressed = false;
                            dismissProgressOverlay();
                            cancelDialog();
                        }
                    }, null, null);
        }
    }

    /**
     * On the first add-account tap, an explanatory alert is shown; its OK button stores
     * isFirstTime false in the appSettings preferences and continues to the scanner. Later taps
     * find the flag false and go straight to checkPermissions(0).
     */
    protected void showScanQrAlert() {
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("appSettings", MODE_PRIVATE);
        final boolean isFirstTime = prefs.getBoolean("isFirstTime", true);
        if (isFirstTime) {
            showAlert(getString(R.string.alert_qrcode_title),
                    getString(R.string.alert_qrcode_msg),
                    getString(R.string.button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                            prefs.edit().putBoolean("isFirstTime", false).apply();
                            checkPermissions(0, null);
                        }
                    }, null, null);
        } else {
            checkPermissions(0, null);
        }
    }

    /**
     * Stores what in currentPermAction before dispatching, because the permission callbacks and
     * the scanner intent read it later. Values 0 and 2 open the scanner, 1 opens face/voice
     * authentication, and other values do nothing. Every call in this class passes a null id.
     */
    private void checkPermissions(int what, String id) {
        EzTokenApplication.printLog(">> checkPermissions " + what);
        currentPermAction = what;
        switch (what) {
            case 0:
            case 2:
                openQRScanScreen();
                break;
            case 1:
                openBioScreen(id);
                break;
            default: break;
        }
    }

    /**
     * On Android M and above, the camera permission is requested first under 9001. Only once the
     * camera is granted is audio requested under 9002. prepFaceVoiceAuth runs only when both are
     * already granted. Below M, permissions come with the install, so it goes straight on.
     */
    private void openBioScreen(String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int cameraPermCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            final int audioPermCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (cameraPermCheck != PackageManager.PERMISSION_GRANTED) {
                // Code 9001 is shared with the QR scanner's camera request.
                // onRequestPermissionsResult tells the two apart by currentPermAction, which is 1
                // on this path.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        9001);
            } else if (cameraPermCheck == PackageManager.PERMISSION_GRANTED && audioPermCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        9002);
            } else if (cameraPermCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                        9003);
            } else {
                prepFaceVoiceAuth();
            }
        } else {
            prepFaceVoiceAuth();
        }
    }

    /**
     * Without camera permission, the camera is requested under 9001; for an add-account scan
     * (action 0), READ_PHONE_STATE is requested with it. With the camera granted,
     * BarcodeCaptureActivity starts with scanMode set to currentPermAction. Below Android M, the
     * same intent is built directly.
     */
    protected void openQRScanScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int camPermCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (camPermCheck != PackageManager.PERMISSION_GRANTED) {
                if (currentPermAction == 0) {
                    ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE},
                            9001);
                } else {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA},
                            9001);
                }
            } else {
                final Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                // Only a rescan of an existing row (action 2) sends the tapped row's uid, gid and
                // service name to the scanner.
                if (currentPermAction == 2) {
                    intent.putExtra("uid", tappedAcctUID);
                    intent.putExtra("gid", tappedAcctGID);
                    intent.putExtra("svcname", tappedAcctSvcName);
                }
                intent.putExtra("scanMode", currentPermAction);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        } else {
            final Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            intent.putExtra("scanMode", currentPermAction);
            if (currentPermAction == 2) {
                intent.putExtra("uid", tappedAcctUID);
                intent.putExtra("gid", tappedAcctGID);
                intent.putExtra("svcname", tappedAcctSvcName);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    /**
     * Handles the codes requested in this class. Code 9001 continues whichever flow
     * currentPermAction names. Code 9002 finishes the audio step of face/voice authentication.
     * Code 9004 retries READ_PHONE_STATE for the add-account scan.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 9001:
                // For 9001, the first result is always the camera. For an add-account scan, the
                // scanner opens only if READ_PHONE_STATE, requested second, was granted too.
                // Otherwise a rationale alert asks for that permission again under 9004.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    EzTokenApplication.printLog(">> onRequestPermissionsResult "+currentPermAction);
                    if (currentPermAction == 0) {
                        if (permissions[1].equals(Manifest.permission.READ_PHONE_STATE)) {
                            if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                                launchActivationQRCodeIntent();
                                return;
                            }
                        }
                        showAlert(getString(R.string.read_phone_state_err_title),
                                getString(R.string.permission_read_phone_state_rationale),
                                getString(R.string.btn_ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        cancelDialog();
                                        ActivityCompat.requestPermissions(HomeActivity.this,
                                                new String[] {Manifest.permission.READ_PHONE_STATE},
                                                9004);
                                    }
                                }, null, null);
                    } else if (currentPermAction == 1) {
                        // Camera granted on the face/voice path, so it continues through the
                        // enrolment check in prepFaceVoiceAuth.
                        prepFaceVoiceAuth();
                    } else if (currentPermAction == 2) {
                        launchActivationQRCodeIntent();
                    }
                } else {
                    // Camera refused: the alert's button runs openQRScanScreen again, which
                    // repeats the camera request while the permission is still missing.
                    showAlert(getString(R.string.cam_perm_err_title),
                            getString(R.string.permission_camera_rationale),
                            getString(R.string.btn_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openQRScanScreen();
                                }
                            }, null, null);
                }
            break;
            case 9002:
                // Audio-only request. A denial ends the OTP flow.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prepFaceVoiceAuth();
                } else {
                    otpBtnPressed = false;
                }
                break;
            case 9003:
                if (grantResults.length > 0 && grantResults.length == 2 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    prepFaceVoiceAuth();
                }
            // Code 9004 is the READ_PHONE_STATE retry. Granting it opens the scanner; refusing
            // shows the rationale again, and its button requests the permission once more.
            case 9004:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchActivationQRCodeIntent();
                } else {
                    showAlert(getString(R.string.read_phone_state_err_title),
                            getString(R.string.permission_read_phone_state_rationale),
                            getString(R.string.btn_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(HomeActivity.this,
                                            new String[] {Manifest.permission.READ_PHONE_STATE},
                                            9004);
                                }
                            }, null, null);
                }
                break;
        }
    }

    /**
     * Builds the same scanner intent that openQRScanScreen builds once the camera is granted. It
     * is used from permission callbacks, where the grant has already been confirmed.
     */
    private void launchActivationQRCodeIntent() {
        final Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        intent.putExtra("scanMode", currentPermAction);
        if (currentPermAction == 2) {
            intent.putExtra("uid", tappedAcctUID);
            intent.putExtra("gid", tappedAcctGID);
            intent.putExtra("svcname", tappedAcctSvcName);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * If the user is not enrolled for face and voice, an alert is shown whose OK button clears
     * otpBtnPressed, ending the OTP flow. Otherwise the authentication screen opens.
     */
    private void prepFaceVoiceAuth() {
        final boolean userIsEnrolled = checkIfUserIsEnrolled();
        if (!userIsEnrolled) {
            final String enrollmentRequired = getString(R.string.enrollment_required);
            showAlert(getString(R.string.enrollment_required_title), enrollmentRequired, getString(R.string.button_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            otpBtnPressed = false;
                            cancelDialog();
                        }
                    },
                    null, null);
        } else {
            goForFaceVoiceAuth();
        }
    }

    /**
     * Asks EzBioSDK whether the stored bio user id is enrolled for face and voice together. It
     * starts from false, so any exception from that call leaves the answer false.
     */
    private boolean checkIfUserIsEnrolled() {
        final boolean[] isEnrolled = {false};
        try {
            isEnrolled[0] = EzBioSDK.isUserEnrolled(AppDataManager.getInstance(this).getUserBioId(), Constants.ENROLL_FACE_AND_VOICE);
        } catch (Exception e) {
            // Treated as not enrolled
        }
        return isEnrolled[0];
    }

    /**
     * Maps faceVoiceAuthType to auth_mode: 1 or any unlisted value is face or voice, 2 is face and
     * voice, 3 is face only, 4 is voice only. Liveness checking is switched on before the screen
     * starts. The outcome returns under request code 4015, but onActivityResult reads it from the
     * authStatus preferences rather than from the result code.
     */
    private void goForFaceVoiceAuth() {
        Intent authIntent = new Intent(this, EzAuthenticationActivity.class);
        authIntent.putExtra("user_id", AppDataManager.getInstance(this).getUserBioId());
        if (faceVoiceAuthType == 1) {
            authIntent.putExtra("auth_mode", Constants.AUTH_FACE_OR_VOICE);
        } else if (faceVoiceAuthType == 2) {
            authIntent.putExtra("auth_mode", Constants.AUTH_FACE_AND_VOICE);
        } else if (faceVoiceAuthType == 3) {
            authIntent.putExtra("auth_mode", Constants.AUTH_FACE_ONLY);
        } else if (faceVoiceAuthType == 4) {
            authIntent.putExtra("auth_mode", Constants.AUTH_VOICE_ONLY);
        } else {
            authIntent.putExtra("auth_mode", Constants.AUTH_FACE_OR_VOICE);
        }
        EzBioSDK.setUseLiveness(true);
        startActivityForResult(authIntent, 4015);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Looks up the stored account key for the row string, loads the account and builds an OK-only
     * dialog. It shows the serial number, the gateway URL for online tokens and the creation date
     * when one is known. An empty serial number, or any exception while loading or building, ends
     * the method with no dialog shown.
     */
    private void showSN(final String tokenName) {
        final EzAccountManager ezAccountManager = EzAccountManager.getInstance(this);
        final String loadedEzAccountKey = ezAccountManager.fetchEzAccount(tokenName);
        try {
            final TokenUtil tokenUtil = TokenUtil.getInstance(this);
            final EzAccount loadedEzAccount =
                    tokenUtil.loadEzAccount(loadedEzAccountKey,getString(R.string.sdkKeystoreAlias));

            final Dialog dlg = new Dialog(this, R.style.MyDialogTheme);
            final RelativeLayout dlogView =
                    (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dlog_empty, null);
            final TextView headingTxt = new TextView(this);
            LinearLayout.LayoutParams txtParamss = new LinearLayout
                    .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            txtParamss.gravity = Gravity.CENTER;
            headingTxt.setLayoutParams(txtParamss);
            headingTxt.setGravity(Gravity.CENTER);
            headingTxt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            headingTxt.setText(getString(R.string.account_dlg_title));
            headingTxt.setTypeface(mCodaTypeface);
            headingTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            ((LinearLayout) dlogView.findViewById(R.id.titleLayout)).addView(headingTxt);
            final LinearLayout lytTxt = (LinearLayout) dlogView.findViewById(R.id.txtLayout);

            final TextView snLabel = new TextView(this);
            snLabel.setTypeface(mCodaTypeface);
            snLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            snLabel.setPadding(10, 5, 10, 5);
            snLabel.setText(getString(R.string.token_dialog_sn));
            snLabel.setGravity(Gravity.CENTER);
            final TextView snTxtView = new TextView(this);
            snTxtView.setTypeface(mCodaTypeface);
            snTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            snTxtView.setPadding(10, 5, 10, 10);

            final String cardSerialNumber = loadedEzAccount.getAccountSerialNumber();
            final LinearLayout accountHeadingLayout = new LinearLayout(this);
            accountHeadingLayout.setOrientation(LinearLayout.VERTICAL);
            // The dialog is only shown for accounts that have a serial number
            if (cardSerialNumber != null && cardSerialNumber.length() > 0) {
                TextView updatedSnTxtView;
                String newSerial = cardSerialNumber;
                StringBuilder snBuilder = new StringBuilder(newSerial);
                // Dashes go in at offsets 4, 9 and 14 of the growing string, splitting a
                // 16-character serial into groups of four: "1234567812345678" becomes
                // "1234-5678-1234-5678". A serial shorter than 12 characters makes an insert
                // throw, which the outer catch absorbs.
                snBuilder.insert(4, "-");
                snBuilder.insert(9, "-");
                snBuilder.insert(14, "-");
                String cardNo = snBuilder.toString();
                snTxtView.setText(cardNo);
                snTxtView.setGravity(Gravity.CENTER);
                updatedSnTxtView = snTxtView;
                lytTxt.addView(snLabel);
                lytTxt.addView(updatedSnTxtView);

                if (!loadedEzAccount.isOfflineToken()) {
                    final String tokenGwUrl = loadedEzAccount.getGatewayURL();
                    String gwUrlToUse = tokenGwUrl;
                    // The account's own gateway URL wins; when it is null or empty, the app-wide
                    // URL from AppDataManager is shown instead.
                    if (gwUrlToUse == null || gwUrlToUse.length() == 0) {
                        gwUrlToUse = AppDataManager.getInstance(this).getGatewayURL();
                    }

                    TextView updatedGwUrlTxtView;
                    final TextView gwUrlLabel = new TextView(this);
                    gwUrlLabel.setTypeface(mCodaTypeface);
                    gwUrlLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    gwUrlLabel.setPadding(10, 5, 10, 5);
                    gwUrlLabel.setText(getString(R.string.token_dialog_gateway_url));
                    gwUrlLabel.setGravity(Gravity.CENTER);
                    final TextView gwUrlTxtView = new TextView(this);
                    gwUrlTxtView.setTypeface(mCodaTypeface);
                    gwUrlTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    gwUrlTxtView.setPadding(10, 5, 10, 10);
                    gwUrlTxtView.setGravity(Gravity.CENTER);
                    gwUrlTxtView.setText(gwUrlToUse);
                    updatedGwUrlTxtView = gwUrlTxtView;
                    lytTxt.addView(gwUrlLabel);
                    lytTxt.addView(updatedGwUrlTxtView);
                }

                TextView updatedDateTxtView;
                final TextView dateTxtLabel = new TextView(this);
                dateTxtLabel.setTypeface(mCodaTypeface);
                dateTxtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                dateTxtLabel.setPadding(10, 5, 10, 5);
                dateTxtLabel.setText(getString(R.string.token_dialog_date));
                dateTxtLabel.setGravity(Gravity.CENTER);
                final TextView dateTxtView = new TextView(this);
                dateTxtView.setTypeface(mCodaTypeface);
                dateTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                dateTxtView.setPadding(10, 5, 10, 10);
                dateTxtView.setGravity(Gravity.CENTER);
                final long timeCreated = loadedEzAccount.getTimeCreated();
                // A creation time of -1 means none is stored, so the date label and value are both
                // left out. Otherwise the date is formatted as day, short month name and
                // four-digit year in the default locale.
                if (timeCreated != -1) {
                    final Date createDate = new Date(timeCreated);
                    final SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
                    final String formattedDate = formatter.format(createDate);
                    dateTxtView.setText(formattedDate);
                    updatedDateTxtView = dateTxtView;
                    lytTxt.addView(dateTxtLabel);
                    lytTxt.addView(updatedDateTxtView);
                }

                ((android.widget.Button) dlogView.findViewById(R.id.btnPositive)).setTypeface(mCodaTypeface);
                ((android.widget.Button) dlogView.findViewById(R.id.btnPositive)).setText(getString(R.string.btn_ok));
                dlogView.findViewById(R.id.btnPositive).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });
                dlg.setContentView(dlogView);
                // Only the positive button is used, and it just closes the dialog.
                dlogView.findViewById(R.id.btnNegative).setVisibility(View.GONE);
                dlg.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Nothing is deleted until the user confirms. The OK button removes the stored account, closes
     * the dialog and starts the row animation. The row's click listener sets rowViewToRemove right
     * after this method returns, which is still before OK can be tapped. If building the dialog
     * throws, an OK-only alert is shown and nothing is deleted.
     */
    private void deleteEzAccount(final String prefKey) {
        try {
            showAlert(getString(R.string.warning_title), getString(R.string.remove_account),
                    getString(R.string.btn_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final EzAccountManager ezAccountManager = EzAccountManager.getInstance(HomeActivity.this);
                            ezAccountManager.deleteEzAccount(prefKey);
                            cancelDialog();
                            animateItemDeletion();
                        }
                    },
                    getString(R.string.btn_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                        }
                    });
        } catch (Exception e) {
            showAlert(getString(R.string.warning_title), getString(R.string.remove_account),
                    getString(R.string.btn_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                        }
                    },
                    null, null);
        }
    }

    /**
     * Kept as the single entry point that every rebuild of the list goes through.
     */
    private void fillList() {
        fillListInner();
    }

    /**
     * Replaces the whole content view with the list layout and a fresh ListView, so each call
     * drops the previous list views. With accounts, a new adapter is built and attached. With
     * none, the no-account layout becomes the list's empty view, the edit action is disabled and
     * edit mode is forced off. The menu button is enabled last, for both cases.
     */
    private void fillListInner() {
        if (isEditMode) {
            ((TextView)editAction).setText(R.string.done);
        } else {
            ((TextView)editAction).setText(R.string.edit);
        }
        editAction.invalidate();

        setContentView(R.layout.homelayout);
        accountList = (ListView) findViewById(R.id.account_list);
        accountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        accountList.setEnabled(true);

        // Each row string from fetchTokenDataAsList holds '::'-separated fields that getView and
        // the bottom sheet split by index.
        final ArrayList<String> listData = EzAccountManager.getInstance(getApplicationContext()).fetchTokenDataAsList();

        if (listData != null && listData.size() > 0) {
            EzTokenApplication.printLog(">>> listData size " + listData.size());
            ezAdapter = new EzAccountArrayAdapter(this, listData);
        }

        if (listData != null && listData.size() > 0) {
            EzTokenApplication.printLog(">>> more than 0 accounts found...");
            accountList.setAdapter(ezAdapter);
            if (updateAdapter) {
                updateAdapter = false;
                ezAdapter.notifyDataSetChanged();
            }
        }

        final Button addAccountBtn;
        if (listData == null || listData.size() == 0) {
            EzTokenApplication.printLog(">>> 0 accounts found...");
            final View noAccountLayout = LayoutInflater.from(this).inflate(R.layout.no_account_layout, null);
            accountList.setEmptyView(noAccountLayout);
            ((ViewGroup) findViewById(R.id.root)).addView(noAccountLayout);
            final TextView no_acnt_txt = (TextView) findViewById(R.id.no_account_txt);
            no_acnt_txt.setTypeface(mCodaTypeface);
            // In the empty case, the add button is taken from the inflated no-account layout
            // rather than from the main layout.
            addAccountBtn = (Button) noAccountLayout.findViewById(R.id.addAccountBtn);
            changeEditActionState(false);
            findViewById(R.id.addAccountBtn).setVisibility(View.INVISIBLE);
            isEditMode = false;
        } else {
            findViewById(R.id.addAccountBtn).setVisibility(View.VISIBLE);
            addAccountBtn = (Button) findViewById(R.id.addAccountBtn);
            changeEditActionState(true);
        }

        // Both the empty and the filled layout lead to the same first-time QR alert and scanner
        // flow.
        addAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanQrAlert();
            }
        });

        addAccountBtn.setText(R.string.btn_add_account);
        addAccountBtn.setTypeface(mCodaTypeface);

        menuButton.setClickable(true);
        menuButton.setEnabled(true);
    }

    /**
     * Initialises the biometric SDK through the application object. A failure shows a short toast
     * and the screen keeps running without it.
     */
    protected void init() {
        try {
            EzTokenApplication.app.initEzBioSDK();
        } catch (Exception e) {
            Toast.makeText(this,"EzBioSDK not initialized", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Request 4015 reads authCode from the authStatus preferences: 0 generates the OTP with the
     * stored PIN. Any other code, including -1 when none was written, shows a failure alert whose
     * OK button clears otpBtnPressed. Request 8004 with RESULT_OK passes the PIN from the "extra"
     * field to generateOTPInner, replacing the stored one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4015:
                final SharedPreferences settings = getSharedPreferences("authStatus", MODE_PRIVATE);
                final int authCode = settings.getInt("authCode", -1);
                if (authCode == 0) {
                    generateOTPInner(null);
                } else {
                    showAlert(getString(R.string.auth_label), getString(R.string.auth_failed),
                            getString(R.string.button_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    otpBtnPressed = false;
                                    cancelDialog();
                                }
                            }, null, null);
                }
                // Clearing the preferences after each read means a code left from one attempt can
                // never approve a later one.
                settings.edit().clear().apply();
                break;
            case 8004:
                if (resultCode == Activity.RESULT_OK) {
                    final String resultPin = data.getStringExtra("extra");
                    generateOTPInner(resultPin);
                } else {
                    // PIN entry cancelled: the OTP flow ends here, so the key is usable again.
                    otpBtnPressed = false;
                }
                break;
        }
    }

    /**
     * Disables the list so taps are ignored mid-animation. The row's foreground slides left by the
     * row's width over 200 ms while the background fades, starting 100 ms in. On end, both layers
     * are reset so the recycled view looks normal again, and animateRemoval closes the gap.
     */
    private void animateItemDeletion() {
        accountList.setEnabled(false);
        final LinearLayout rowForegroundLayout = (LinearLayout) rowViewToRemove.findViewById(R.id.rowForeground);
        final LinearLayout rowBackgroundLayout = (LinearLayout) rowViewToRemove.findViewById(R.id.rowBackground);
        rowForegroundLayout.animate()
                .setDuration(200)
                .translationX(-rowViewToRemove.getWidth())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        rowBackgroundLayout.animate().setDuration(200).setStartDelay(100).alpha(0);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rowBackgroundLayout.animate().cancel();
                        rowBackgroundLayout.setAlpha(1);
                        rowForegroundLayout.setTranslationX(0);
                        animateRemoval();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    /**
     * Records each visible row's top by stable id, removes the item from the adapter, then hooks
     * the next pre-draw pass. There, each row is offset by how far it moved and animated back to
     * zero, so the rows below appear to slide up. For example, a row recorded at top 300 and now
     * laid out at 150 gets translationY 150 and slides to 0 over 200 ms.
     */
    private void animateRemoval() {
        final HashMap<Long, Integer> mItemIdTopMap = new HashMap<>();
        final int firstVisPos = accountList.getFirstVisiblePosition();
        for (int i = 0; i < accountList.getChildCount(); i++) {
            View child = accountList.getChildAt(i);
            if (child != rowViewToRemove) {
                int pos = firstVisPos + i;
                // Ids come from mIdMap, which keeps each string's original index, so the same row
                // has the same id before and after the removal.
                long itemId = ezAdapter.getItemId(pos);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }
        // Remove view
        final int position = accountList.getPositionForView(rowViewToRemove);
        final String tex = ezAdapter.getItem(position);
        ezAdapter.remove(tex);

        updateAdapter = true;
        // Edit mode stays on after a deletion, and updateAdapter flags the next fillListInner.
        // Removing the last item rebuilds the screen, which shows the empty layout and turns edit
        // mode off again.
        isEditMode = true;
        if (ezAdapter.getCount() == 0) {
            fillList();
        }

        // Listen for layout
        final ViewTreeObserver observer = accountList.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // The listener removes itself first, so it handles only the first layout after the
                // removal.
                observer.removeOnPreDrawListener(this);
                int firstVisPos = accountList.getFirstVisiblePosition();
                boolean firstAnimation = true;
                for (int q = 0; q < accountList.getChildCount(); q++) {
                    final View child = accountList.getChildAt(q);
                    long itemId = ezAdapter.getItemId(firstVisPos + q);
                    Integer startTop = mItemIdTopMap.get(itemId);
                    int top = child.getTop();
                    if (startTop != null) {
                        if (startTop != top) {
                            int delta = startTop - top;
                            // Use TranslationY for the animation
                            child.setTranslationY(delta);
                            child.animate().setDuration(200).translationY(0);
                            // Only the first moving row gets the end action that re-enables the
                            // list. Every row uses the same 200 ms duration, so they all finish
                            // together.
                            if (firstAnimation) {
                                child.animate().withEndAction(new Runnable() {
                                    public void run() {
                                        // Restore touch events.
                                        accountList.setEnabled(true);
                                    }
                                });
                                firstAnimation = false;
                            }
                        }
                        // Animate new views along with the others. The catch is that they did not
                        // exist in the start state, so we must calculate their starting position. We
                        // can simply calculate an offset to top, of one item's height and a divider's height
                    } else {
                        // A row with no recorded top has just scrolled into view. It starts one
                        // row height plus one divider away: below the others for q above 0, or
                        // above them when it is the first child.
                        int childHeight = child.getHeight() + accountList.getDividerHeight();
                        startTop = top + (q > 0 ? childHeight : -childHeight);
                        int delta = startTop - top;
                        // Use TranslationY for the animation
                        child.setTranslationY(delta);
                        child.animate().setDuration(200).translationY(0);
                        if (firstAnimation) {
                            child.animate().withEndAction(new Runnable() {
                                public void run() {
                                    // Restore touch events.
                                    accountList.setEnabled(true);
                                }
                            });
                            firstAnimation = false;
                        }
                    }
                }
                // When no row moved, for example after removing the bottom row, there is no end
                // action, so the list is re-enabled here.
                if (firstAnimation) {
                    accountList.setEnabled(true);
                }
                mItemIdTopMap.clear();
                return true;
            }

        });
    }

    /**
     * Loads app data off the main thread. The activity is held weakly, so the task does not keep a
     * finished activity alive, and onPostExecute skips the UI steps when it has been collected.
     */
    private static class AppInstanceInitializerTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<HomeActivity> homeActivityWeakReference;
        private final AppDataManager appInstance;

        AppInstanceInitializerTask(HomeActivity activity, AppDataManager appInstance) {
            this.homeActivityWeakReference = new WeakReference<>(activity);
            this.appInstance = appInstance;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Pool threads are reused, and Looper.prepare throws if called twice on one thread, so
            // it runs only when the thread has no Looper yet.
            if (Looper.myLooper() == null) Looper.prepare();
            appInstance.loadAppData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The crash-reporting user id is set before the activity check, so it is recorded even
            // when the activity is gone.
            Crashlytics.setUserIdentifier(appInstance.getPushID());
            final HomeActivity homeActivity = homeActivityWeakReference.get();
            if (homeActivity == null) {
                return;
            }
            // Offline and not yet activated shows alert 10, but the list is still filled below.
            if (!homeActivity.isNetworkAvailable() &&
                    !appInstance.isAppActivated()) {
                homeActivity.showAlert(10, homeActivity);
            }
            // When push data exists, the list is not filled here.
            boolean exists = homeActivity.checkIfPushDataExists();
            if (!exists) {
                homeActivity.fillList();
            }
        }

        private static class RASPHandlerThread extends HandlerThread {
            RASPHandlerThread() {
                super("RASPHandlerThread");
            }

            private Handler mHandler = null;

            void startTask(Runnable r) {
                mHandler = new Handler(this.getLooper());
                mHandler.post(r);
            }
        }
    }

    /**
     * Binds the row strings from fetchTokenDataAsList. getView reads field 3 as the group, 4 as
     * the service name and 5 as the user name. A string ending in "0" gets no usable key button.
     */
    private class EzAccountArrayAdapter extends ArrayAdapter<String> {
        /**
         * Maps each row string to its position at construction. The map is never updated on
         * removal, so ids stay fixed while rows go away, which animateRemoval relies on. Equal
         * strings share one entry holding the later position.
         */
        private final LinkedHashMap<String, Integer> mIdMap = new LinkedHashMap<>();

        /**
         * Builds the id map from the same list the adapter displays, once, in list order.
         */
        EzAccountArrayAdapter(Activity activity, List<String> objects) {
            super(activity, R.layout.account_row_layout, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
            EzTokenApplication.printLog(">> EzAccountArrayAdapter enters... ");
        }

        @Override
        public long getItemId(int position) {
            // Positions at or beyond the current count have no item and get -1.
            if (getCount() > position) {
                final String item = getItem(position);
                if (item != null) {
                    return mIdMap.get(item);
                }
            }
            return -1;
        }

        /**
         * Each row shows its service and user names. In edit mode, the delete button replaces the
         * key button and the text area cannot be clicked. Outside edit mode, the key button starts
         * generateOTP and the text area opens the bottom sheet.
         */
        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            final String item = getItem(position);
            EzTokenApplication.printLog(">> item is [" + item + "]");
            View v = convertView;
            // A row view is inflated only when none is recycled, and its ViewHolder caches the
            // child lookups for later reuse.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.account_row_layout, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.serviceNameTxt = (TextView) v.findViewById(R.id.grpRowTxt);
                viewHolder.usrText = (TextView) v.findViewById(R.id.usrRowTxt);
                viewHolder.delete = (ImageView) v.findViewById(R.id.deleteBtn);
                viewHolder.options = (ImageView) v.findViewById(R.id.optionsBtn);
                viewHolder.options.setImageResource(R.drawable.key);
                viewHolder.rowTxtLayout = v.findViewById(R.id.rowTxtLayout);
                viewHolder.rowView = v;
                v.setTag(viewHolder);
            }
            if (item == null) {
                return v;
            }

            try {
                final ViewHolder holder = (ViewHolder) v.getTag();
                final String userData = item;
                // A string with fewer than six fields throws ArrayIndexOutOfBoundsException here.
                // The catch below logs it, and the row keeps whatever the recycled view last
                // showed.
                final String[] split = userData.split("::");
                final String grpName = split[3];
                final String usrName = split[5];
                final String serviceName = split[4];
                EzTokenApplication.printLog(">> " + grpName + ", " + usrName + ", " + serviceName);
                holder.serviceNameTxt.setText(serviceName);
                holder.serviceNameTxt.setTypeface(mCodaTypeface);
                holder.usrText.setText(usrName);
                holder.usrText.setTypeface(mCodaTypeface);
                if (isEditMode) {
                    EzTokenApplication.printLog(">> edit mode enabled...");
                    holder.delete.setVisibility(View.VISIBLE);
                    holder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteEzAccount(item);
                            // Set after deleteEzAccount returns, while its confirmation dialog is
                            // still open, so the view is in place before OK runs
                            // animateItemDeletion.
                            rowViewToRemove = holder.rowView;
                        }
                    });
                    holder.options.setVisibility(View.INVISIBLE);
                    holder.rowTxtLayout.setEnabled(false);
                } else {
                    EzTokenApplication.printLog(">> edit mode disabled...");
                    holder.delete.setVisibility(View.GONE);
                    holder.options.setVisibility(View.VISIBLE);
                    holder.rowTxtLayout.setEnabled(true);
                }
                // Rows ending in "0" never get a key listener, so they cannot start generateOTP,
                // though tapping their text still opens the bottom sheet.
                if (item.endsWith("0")) {
                    holder.options.setVisibility(View.INVISIBLE);
                    holder.options.setEnabled(false);
                } else {
                    holder.options.setEnabled(true);
                    holder.options.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checked again at tap time because edit mode or a pending OTP can
                            // change after the row was bound; generateOTP repeats the
                            // otpBtnPressed guard itself.
                            if (!isEditMode && !otpBtnPressed) {
                                generateOTP(item);
                            }
                        }
                    });
                }
                holder.rowTxtLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tappedAcctGID = grpName;
                        tappedAcctUID = usrName;
                        tappedAcctSvcName = serviceName;
                        setupBottomSheetDialogForEzAccount(item);
                    }
                });
            } catch (Exception e) {
                EzTokenApplication.printLog(">> exception loading account data " + e.getMessage());
                e.printStackTrace();
            }
            return v;
        }

        /**
         * True because getItemId returns the fixed ids from mIdMap, which animateRemoval needs to
         * match rows across a layout.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        private class ViewHolder {
            View rowTxtLayout;
            TextView serviceNameTxt;
            TextView usrText;
            ImageView delete;
            ImageView options;
            View rowView;
        }
    }

    // ---------------Implementation of a bottom sheet dialog
    private void setupBottomSheetDialogForEzAccount(String tappedAccount) {
        // Mode 2 is set before the sheet opens, so its scan button starts a rescan that carries
        // the tapped row's ids. The row listener fills those ids just before calling this method.
        currentPermAction = 2;
        final AccountBottomSheetDialog accountBottomSheetDialog = new AccountBottomSheetDialog();
        accountBottomSheetDialog.setTokenKey(tappedAccount);
        accountBottomSheetDialog.setActivity(this);
        accountBottomSheetDialog.setMCodaTypeface(mCodaTypeface);
        accountBottomSheetDialog.show(getSupportFragmentManager(), accountBottomSheetDialog.getTag());
    }

    /**
     * Sheet for one account with scan, info and cancel buttons. The public no-argument constructor
     * lets the fragment manager recreate it. The token key survives recreation through saved
     * state, and a lost activity reference is taken again from getActivity.
     */
    public static class AccountBottomSheetDialog extends BottomSheetDialogFragment {
        private String tokenKey;
        private String uid;
        private String gid;
        private String serviceName;
        private Typeface mCodaTypface;

        private HomeActivity activity;

        public AccountBottomSheetDialog() {}

        /**
         * Keeps the full row string and splits out field 2 as uid, 3 as gid and 4 as the service
         * name; the string needs at least five '::' fields.
         */
        public void setTokenKey(String tokenKey) {
            this.tokenKey = tokenKey;
            String[] split = tokenKey.split("::");
            uid = split[2];
            gid = split[3];
            serviceName = split[4];
        }

        public void setActivity(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The key is restored from saved state only when the framework recreates the sheet; a
            // sheet opened from the list already has it through the setter.
            if (tokenKey == null && savedInstanceState != null) {
                String savedKey = savedInstanceState.getString("tokenKey");
                if (savedKey != null) {
                    setTokenKey(savedKey);
                }
            }
            if (activity == null) {
                activity = (HomeActivity) getActivity();
            }
        }

        /**
         * Saves only the token key; onCreate rebuilds uid, gid and service name from it through
         * setTokenKey.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("tokenKey", tokenKey);
        }

        public void setMCodaTypeface(Typeface mCodaTypface) {
            this.mCodaTypface = mCodaTypface;
        }

        @Override
        public void setupDialog(Dialog dialog,int style) {
            // A transparent window background lets the inflated layout define how the sheet looks.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            View contentView = View.inflate(getContext(), R.layout.account_dialog_layout, null);
            Button scanQrBtn = (Button) contentView.findViewById(R.id.scanQRBtn);
            scanQrBtn.setTypeface(mCodaTypface);
            Button tokenInfoBtn = (Button) contentView.findViewById(R.id.tokenInfoBtn);
            tokenInfoBtn.setTypeface(mCodaTypface);
            Button cancelBtn = (Button) contentView.findViewById(R.id.cancelBtn);
            cancelBtn.setTypeface(mCodaTypface);

            // The scan button stays only for keys ending in "0" or "2" whose group id is not "-1".
            // It asks the activity for a mode-2 scan before closing the sheet; otherwise the
            // button is removed.
            if ((tokenKey.endsWith("0") || tokenKey.endsWith("2")) &&
                    gid != null && !gid.equals("-1")) {
                scanQrBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.checkPermissions(2, null);
                        dismiss();
                    }
                });
            } else {
                scanQrBtn.setVisibility(View.GONE);
            }
            // The info button passes the full row string to showSN, which looks up the stored
            // account with it.
            tokenInfoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showSN(tokenKey);
                    dismiss();
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            dialog.setContentView(contentView);
        }
    }
}
