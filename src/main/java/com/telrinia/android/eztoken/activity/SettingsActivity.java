/*
 * Runs the settings screen for the app's three sign-in methods: a PIN, the device fingerprint and
 * a face/voice biometric profile. It also shows the gateway URL, push ID, push token and app
 * version. At most one method is kept on. To switch, the toggle handler records the wanted method
 * in authOpFlag and starts a check of the current method: PIN entry, a fingerprint scan or
 * face/voice authentication. onActivityResult or the fingerprint callback then commits the switch
 * to the toggles and to AppDataManager. Face/voice enrollment and deletion go through camera and
 * audio permission requests and the SDK's enrollment and authentication screens, then through
 * sendBiometricDataPayload, whose results arrive in postSendBioHashReq and postDeleteUserReq.
 * After activation, intent extras choose which method to set up before the screen moves on to
 * HomeActivity.
 */
package com.telrinia.android.eztoken.activity;

import com.telrinia.ezbio.android.sdk.constants.Constants;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.manager.EzAccountManager;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.icicibank.icicidigitaltoken.R;

/**
 * IS_FINGERPRINT_DEVICE, HAS_REGISTERED_PRINTS, their _6_0 forms, mCodaTypeface, editAction and
 * the showAlert, dialog and payload helpers are not declared here. They are inherited through
 * SuperActivity.
 */
public class SettingsActivity extends SuperActivity {

    /**
     * Replaced by setupAuthCallback just before each doFingerprintAuthentication call. Its
     * fingerprintAuthenticated callback is where the outcome of a fingerprint check is applied.
     */
    EzTokenSDK.AbsFingerprint absFingerprint;
    private ToggleButton bioToggle;
    private ToggleButton fingerToggle;
    private ToggleButton pinToggle;
    /**
     * Read from the "gateway" extra of the latest intent, so it is null when that extra is absent.
     * After a successful enrollment it is the address handed to sendBiometricDataPayload.
     */
    private String bioEnrollUrl;

    private static int BIO_AUTH_OP_MODE = -1;
    /**
     * disableFinger sets this to 3. The fingerprint callback turns fingerprint off, or reverts the
     * target method, only while it holds 3.
     */
    private static int FINGER_AUTH_OP_MODE = -1;
    /**
     * deleteUser sets this to 2. postDeleteUserReq branches on it and puts it back to -1 once a
     * non-negative response code arrives.
     */
    private static int bioUpdateReqType = -1;
    /**
     * Records which method was given up so face/voice could be turned on: 0 is the PIN, 2 is
     * fingerprint, -1 is none. It is static, so the value lasts across instances of this activity
     * in the same process until restoreMethodGivenUp clears it.
     */
    private static int currentSecurity = -1;
    /**
     * The method the user is switching to: 0 is the PIN, 1 is face/voice, 2 is fingerprint, -1 is
     * none. The 10003 and 8004 result branches and the fingerprint callback read it to decide what
     * to turn on once the current method has been verified.
     */
    private static int authOpFlag = -1;

    /**
     * Taken from the intent. When true, a failed enrollment shows the required-enrollment alert
     * again instead of just reverting.
     */
    private boolean justFinishedActivation;
    private boolean FINGER_AUTH_OP_MODE_RESULT = false;
    private boolean isFingerToggleOp = false;
    /**
     * Handed to sendBiometricDataPayload with the biometric hash. It tells a toggle-started
     * enrollment apart from one forced by activation.
     */
    private boolean isBioToggleOp = false;
    /**
     * True when SetPinActivity was started from a toggle or a switch, and false when it was
     * started by the activation step. The 8001 result branch uses it to choose between turning the
     * PIN on here and going home.
     */
    private boolean isPINToggleOp = false;
    /**
     * Tells onRequestPermissionsResult what to do once permission is granted: 0 means enroll, 1
     * means verify so face/voice can be turned off, 2 means delete the profile.
     */
    private int checkPermissionForAction = -1;
    /**
     * Refreshed each time the window gains focus. The 10002 and 8004 result branches and the
     * fingerprint callback use it to choose between enrollUser and simply turning face/voice on.
     */
    private boolean userIsEnrolled = false;

    /**
     * The action bar and button flags are set before super.onCreate, so they already hold these
     * values while the base onCreate runs. handleIntent runs after initUIElements because its PIN
     * path calls handleEnablePINUI. That method uses the toggle fields, which stay null until
     * initUIElements looks them up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentWindowTitle = getString(R.string.settings_title);
        hasActionBar = true;
        EditActionEnabled = true;
        hasBackButtonEnabled = true;
        menuButtonEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initUIElements();
        handleIntent(getIntent());
    }

    /**
     * Binds the three toggles to the stored settings, installs their click handlers, fills in the
     * information rows and decides whether the fingerprint row is shown for this device.
     */
    private void initUIElements() {
        bioToggle = (ToggleButton) findViewById(R.id.bioToggle);
        fingerToggle = (ToggleButton) findViewById(R.id.fingerToggle);
        pinToggle = (ToggleButton) findViewById(R.id.secureToggle);

        TextView gatewayText = (TextView) findViewById(R.id.settings_gatewaysubtitle);
        gatewayText.setText(AppDataManager.getInstance(this).getGatewayURL());

        // Face/voice shows as on only when the stored flag is set and a profile is enrolled.
        // isUserEnrolled reports true when the SDK throws, so on an SDK error only the stored flag
        // counts.
        bioToggle.setChecked(AppDataManager.getInstance(SettingsActivity.this).isBioAuthEnabled() && isUserEnrolled());
        fingerToggle.setChecked(AppDataManager.getInstance(SettingsActivity.this).isFingerScannerEnabled());
        pinToggle.setChecked(AppDataManager.getInstance(SettingsActivity.this).isPinEnabled());

        // With no accounts, all three toggles are disabled and no method can be switched.
        // enrollUser refuses in the same case with alert 32.
        if(EzAccountManager.getInstance(this).getNumOfAccounts() == 0) {
            bioToggle.setEnabled(false);
            pinToggle.setEnabled(false);
            fingerToggle.setEnabled(false);
        }

        // A ToggleButton flips its checked state before onClick runs. So isChecked() in each
        // handler is the state the user just asked for, not the previous one.
        pinToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the PIN as the target. The 10003 branch or the fingerprint callback turns
                // the PIN on after the old method has passed its check.
                authOpFlag = 0;
                if(pinToggle.isChecked()) {
                    // If face/voice is on, it must be verified by face/voice authentication first
                    // (request 10003). On Android M and later the camera permission is checked
                    // before the authentication screen opens.
                    if(AppDataManager.getInstance(SettingsActivity.this).isBioAuthEnabled()) {
                        isBioToggleOp = false;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkPermissions(false);
                        } else {
                            disableFaceVoice();
                        }
                    } else if(AppDataManager.getInstance(SettingsActivity.this).isFingerScannerEnabled()){
                        isFingerToggleOp = false;
                        disableFinger();
                    }else if(!AppDataManager.getInstance(SettingsActivity.this).isPinEnabled()) {

                        if(AppDataManager.getInstance(SettingsActivity.this).isPinSet()) {
                            handleEnablePINUI();
                        } else {
                            isPINToggleOp = true;
                            Intent pinIntent = new Intent(SettingsActivity.this, SetPinActivity.class);
                            startActivityForResult(pinIntent, 8001);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }
                    }
                } else {
                    // With authOpFlag cleared, a passed PIN check in the 8004 branch turns the PIN
                    // off and turns nothing else on.
                    authOpFlag = -1;
                    disablePIN();
                }
            }
        });

        bioToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks face/voice as the target for the result handlers and the fingerprint
                // callback.
                authOpFlag = 1;
                if(bioToggle.isChecked()) {
                    // The other toggles still show the old state. currentSecurity records the
                    // method being given up (2 for fingerprint, 0 for the PIN), so
                    // restoreMethodGivenUp can turn it back on if enrollment is cancelled or fails
                    // later.
                    if(fingerToggle.isChecked()) {
                        currentSecurity = 2;
                        isFingerToggleOp = false;
                        disableFinger();
                    } else if(pinToggle.isChecked()) {
                        currentSecurity = 0;
                        isPINToggleOp = false;
                        disablePIN();
                    } else if(!isUserEnrolled()) {
                        isBioToggleOp = true;
                        enrollUser();
                    } else {
                        bioToggle.setChecked(true);
                        AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
                        ((TextView) findViewById(R.id.settings_biotitle)).setText(getString(R.string.face_voice_disable));
                    }
                } else {
                    // Turning face/voice off also needs a face/voice check. authOpFlag stays 1, so
                    // a passed 10003 check falls into the branch that only switches face/voice
                    // off.
                    isBioToggleOp = true;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermissions(false);
                    } else {
                        disableFaceVoice();
                    }
                }
            }
        });

        fingerToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fingerToggle.isChecked()) {
                    // authOpFlag is set only on the way on. The off branch below leaves it at
                    // whatever value it last held, and the fingerprint callback reads that value.
                    authOpFlag = 2;
                    // An active face/voice or PIN method is verified first. The 10003 or 8004
                    // result then turns fingerprint on because authOpFlag is 2.
                    if (bioToggle.isChecked()) {
                        isBioToggleOp = false;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkPermissions(false);
                        } else {
                            disableFaceVoice();
                        }
                    } else if (pinToggle.isChecked()) {
                        isPINToggleOp = false;
                        disablePIN();
                    } else {
                        //check device biometric
                        if (IS_FINGERPRINT_DEVICE) {
                            // Devices of the older fingerprint kind: the setting turns on only if
                            // prints are registered. Otherwise alert 27 is shown and nothing is
                            // stored.
                            if (HAS_REGISTERED_PRINTS) {
                                fingerToggle.setChecked(true);
                                AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
                            } else {
                                showAlert(27, SettingsActivity.this);
                            }
                        } else if (IS_FINGERPRINT_DEVICE_6_0) {
                            // permissionState starts at 0, which equals
                            // PackageManager.PERMISSION_GRANTED. Below Android M the permission
                            // therefore counts as granted, and the code goes straight to the
                            // registered-prints check.
                            int permissionState = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                permissionState = ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.USE_FINGERPRINT);
                            }

                            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // The answer arrives in onRequestPermissionsResult with code
                                    // 9005, which repeats the registered-prints check there.
                                    ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.USE_FINGERPRINT}, 9005);
                                }
                            } else {
                                // Without registered prints, the toggle and the stored flag are
                                // both forced off and alert 24 is shown.
                                if (HAS_REGISTERED_PRINTS_6_0) {
                                    fingerToggle.setChecked(true);
                                    AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
                                } else {
                                    fingerToggle.setChecked(false);
                                    AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
                                    showAlert(24, SettingsActivity.this);
                                }
                            }
                        }
                    }
                } else {
                    // Turning fingerprint off needs a passed fingerprint scan. disableFinger
                    // starts it, and the callback then switches to the method held in authOpFlag,
                    // if any.
                    isFingerToggleOp = true;
                    disableFinger();
                }
            }
        });

        ((TextView) findViewById(R.id.settings_gatewaytitle)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.settings_gatewaysubtitle)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.settings_securetitle)).setTypeface(mCodaTypeface);
        // The PIN row's title follows the stored flag: it offers to disable when the PIN is on and
        // to enable when it is off.
        if (AppDataManager.getInstance(SettingsActivity.this).isPinEnabled()) {
            ((TextView) findViewById(R.id.settings_securetitle)).setText(getString(R.string.settings_disable_pin));
        } else {
            ((TextView) findViewById(R.id.settings_securetitle)).setText(getString(R.string.settings_enable_pin));
        }
        ((TextView) findViewById(R.id.settings_changepintitle)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.settings_gcmregtoken_title)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.settings_fingertitle)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.settings_pushidtitle)).setTypeface(mCodaTypeface);
        // The push ID subtitle shows the value stored in AppDataManager. The token label is filled
        // separately in updateGCMTokenLabel on window focus.
        TextView pushIdText = (TextView) findViewById(R.id.settings_pushidsubtitle);
        pushIdText.setTypeface(mCodaTypeface);
        pushIdText.setText(AppDataManager.getInstance(SettingsActivity.this).getPushID());

        ((TextView) findViewById(R.id.settings_abouttitle)).setTypeface(mCodaTypeface, Typeface.BOLD);
        ((TextView) findViewById(R.id.settings_gatewaytitle)).setTypeface(mCodaTypeface, Typeface.BOLD);
        ((TextView) findViewById(R.id.settings_pinsettingstitle)).setTypeface(mCodaTypeface, Typeface.BOLD);
        ((TextView) findViewById(R.id.settings_fingerprintsettingstitle)).setTypeface(mCodaTypeface, Typeface.BOLD);
        ((TextView) findViewById(R.id.settings_versiontitle)).setTypeface(mCodaTypeface);
        TextView versionNumberText = (TextView) findViewById(R.id.settings_version);
        versionNumberText.setTypeface(mCodaTypeface);

        // The version text is versionName, a dot, then versionCode. For example, name "3.2" with
        // code 41 gives "3.2.41". If the package lookup fails, info stays null and the row shows
        // "N/A".
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null)
            versionNumberText.setText(info.versionName + "." + info.versionCode);
        else
            versionNumberText.setText("N/A");

        ((TextView) findViewById(R.id.settings_copyrighttitle)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.settings_copyrighttxt)).setTypeface(mCodaTypeface);

        ((TextView) findViewById(R.id.settings_biotitle)).setTypeface(mCodaTypeface);
        if(AppDataManager.getInstance(this).isBioAuthEnabled()) {
            ((TextView) findViewById(R.id.settings_biotitle)).setText(getString(R.string.face_voice_disable));
        } else {
            ((TextView) findViewById(R.id.settings_biotitle)).setText(getString(R.string.face_voice_enable));
        }
        ((TextView) findViewById(R.id.settings_del_biotitle)).setTypeface(mCodaTypeface);
        // Devices of the older fingerprint kind always show the fingerprint row. M-style devices
        // show it only when prints are registered. Otherwise the row and its title are hidden and
        // the stored flag is cleared, so the setting cannot stay on without a usable sensor.
        if(IS_FINGERPRINT_DEVICE) {
            findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
        } else if(IS_FINGERPRINT_DEVICE_6_0) {
            if(HAS_REGISTERED_PRINTS_6_0) {
                findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
                findViewById(R.id.settings_fingertitlelayout).setVisibility(View.GONE);

                if(AppDataManager.getInstance(SettingsActivity.this).isFingerScannerEnabled()){
                    AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
                }
            }

        } else {
            findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
            findViewById(R.id.settings_fingertitlelayout).setVisibility(View.GONE);

            if(AppDataManager.getInstance(SettingsActivity.this).isFingerScannerEnabled()){
                AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
            }
        }

        // The action-bar edit button closes the screen with the same reverse slide as the back
        // key.
        editAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        // The change-PIN row calls doChangePIN, which does nothing unless the PIN is enabled.
        findViewById(R.id.settings_changepin).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doChangePIN();
            }
        });
    }

    /**
     * A new intent delivered to this existing instance goes through the same handling as the one
     * from onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Copies the gateway, service name and activation flag into the "activationData" preferences
     * (mode 0 is MODE_PRIVATE). prepareToGoHomePostActivation can then rebuild the home intent
     * after SetPinActivity returns, when the original intent is no longer at hand. Each edit is a
     * separate asynchronous apply.
     */
    private void saveActivationData(Intent intent) {
        EzTokenApplication.printLog(">> saveActivationData enters...");
        bioEnrollUrl = intent.getStringExtra("gateway");
        boolean activated = intent.getBooleanExtra("justFinishedActivation", false);
        String serviceName = intent.getStringExtra("serviceName");
        SharedPreferences activationDataPrefs = getSharedPreferences("activationData", 0);
        activationDataPrefs.edit().putString("pushRegistrationGateway", bioEnrollUrl).apply();
        activationDataPrefs.edit().putString("serviceName", serviceName).apply();
        activationDataPrefs.edit().putBoolean("justFinishedActivation", activated).apply();
        EzTokenApplication.printLog(">> saveActivationData pushRegistrationGateway [" + bioEnrollUrl + "]");
        EzTokenApplication.printLog(">> saveActivationData justFinishedActivation [" + activated + "]");
        EzTokenApplication.printLog(">> saveActivationData serviceName [" + serviceName + "]");
    }

    /**
     * A true "pinSet" extra only turns on the PIN UI. Otherwise the activation data is saved and
     * setAccessControlType picks the method to set up. A null intent skips straight to the PIN row
     * refresh at the end.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            EzTokenApplication.printLog(">>> intent not null....");
            boolean pinSet = intent.getBooleanExtra("pinSet", false);
            justFinishedActivation = intent.getBooleanExtra("justFinishedActivation", false);
            // Without this extra the value is -1. That hits the default case, and no setup step
            // runs.
            int afterActNextStep = intent.getIntExtra("setAccessControlType", -1);
            bioEnrollUrl = intent.getStringExtra("gateway");

            EzTokenApplication.printLog(">>> pinSet " + pinSet);

            if (pinSet) {
                handleEnablePINUI();
            } else {
                saveActivationData(intent);
                // Codes 1 to 4 all need an enrolled face/voice profile before the user may go
                // home.
                switch (afterActNextStep) {
                    case 1: //face or voice
                    case 2:
                    case 3:
                    case 4:
                        // Already enrolled users go straight home. Otherwise the alert has a
                        // single continue button and no second button, so enrollment is the only
                        // way forward. currentSecurity is -1 because no method was given up.
                        if (isUserEnrolled()) {
                            goHome(intent);
                        } else {
                            //force onboard if the user has been activated
                            showAlert(getString(R.string.face_voice_required_title), getString(R.string.face_voice_required_msg), getString(R.string.btn_continue), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cancelDialog();
                                    currentSecurity = -1;
                                    isBioToggleOp = false;
                                    enrollUser();
                                }
                            }, null, null);
                        }
                        break;
                    case 5: //fingerprint
                        // Every outcome of the fingerprint step ends in goHome. It goes home
                        // directly when prints are registered, and otherwise after the user
                        // dismisses an alert. An exception from the SDK is handled like an
                        // unsupported sensor.
                        try {
                            if (EzTokenSDK.isFingerprintSupported(SettingsActivity.this)) {
                                if (EzTokenSDK.isFingerprintRegistered(SettingsActivity.this)){
                                    goHome(intent);
                                } else {
                                    showAlert(getString(R.string.device_biometric_required_title),
                                            getString(R.string.device_biometric_not_registered_msg),
                                            getString(R.string.btn_continue), new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    cancelDialog();
                                                    goHome(intent);
                                                }
                                            }, null, null);
                                }
                            } else {
                                showAlert(getString(R.string.device_biometric_required_title),
                                        getString(R.string.device_biometric_required_msg),
                                        getString(R.string.btn_continue), new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                cancelDialog();
                                                goHome(intent);
                                            }
                                        }, null, null);
                            }
                        } catch (Exception e) {
                            showAlert(getString(R.string.device_biometric_required_title),
                                    getString(R.string.device_biometric_required_msg),
                                    getString(R.string.btn_continue), new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            cancelDialog();
                                            goHome(intent);
                                        }
                                    }, null, null);
                        }
                        break;
                    case 6: //enable PIN
                        // Without a saved PIN, SetPinActivity opens with isPINToggleOp false. A
                        // successful 8001 result then goes home through
                        // prepareToGoHomePostActivation using the saved activation data.
                        if (!(AppDataManager.getInstance(SettingsActivity.this).isPinSet())) {
                            isPINToggleOp = false;
                            Intent pinIntent = new Intent(SettingsActivity.this, SetPinActivity.class);
                            pinIntent.putExtra("justFinishedActivation", justFinishedActivation);
                            startActivityForResult(pinIntent, 8001);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        } else {
                            // the PIN this activation asks for is already set: the next start owes none
                            getSharedPreferences("appSettings", MODE_PRIVATE).edit().remove("accessCtrlForced").apply();
                            goHome(intent);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Refreshes the PIN row after any intent. When the PIN is on, the change-PIN row is usable
        // and its overlay is hidden. When it is off, the changePinLayer overlay is made visible
        // over the row.
        if (AppDataManager.getInstance(SettingsActivity.this).isPinEnabled()) {
            ((TextView) findViewById(R.id.settings_securetitle)).setText(getString(R.string.settings_disable_pin));
            findViewById(R.id.settings_changepin).setEnabled(true);
            findViewById(R.id.settings_changepin).setClickable(true);
            findViewById(R.id.changePinLayer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.changePinLayer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards the activation flag, service name and push gateway from the given intent to
     * HomeActivity, with showSplash false. Settings is finished so that back does not return here.
     */
    private void goHome(Intent intent) {
        boolean justFinished = intent.getBooleanExtra("justFinishedActivation", false);
        String serviceName = intent.getStringExtra("serviceName");
        String pushReg = intent.getStringExtra("pushRegistrationGateway");

        Intent homeIntent = new Intent(SettingsActivity.this, HomeActivity.class);
        homeIntent.putExtra("justFinishedActivation", justFinished);
        homeIntent.putExtra("serviceName", serviceName);
        homeIntent.putExtra("showSplash", false);
        homeIntent.putExtra("pushRegistrationGateway", pushReg);
        startActivity(homeIntent);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Turns back on the method that was given up for face/voice (currentSecurity 0 is the PIN, 2
     * fingerprint) and clears currentSecurity.
     */
    private void restoreMethodGivenUp() {
        if(currentSecurity == 0) {
            handleEnablePINUI();
        } else if(currentSecurity == 2) {
            fingerToggle.setChecked(true);
            AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
        }
        // Cleared so a second cancel or failure in the same flow does not turn the given-up method
        // on again.
        currentSecurity = -1;
    }

    /**
     * Turns the PIN on and both other methods off, in the UI and in storage, so exactly one method
     * stays active. It does not check isPinSet itself.
     */
    private void handleEnablePINUI() {
        pinToggle.setChecked(true);
        AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(true);
        fingerToggle.setChecked(false);
        AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
        bioToggle.setChecked(false);
        AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
        findViewById(R.id.settings_changepin).setEnabled(true);
        findViewById(R.id.settings_changepin).setClickable(true);
        findViewById(R.id.changePinLayer).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.settings_securetitle)).setText(getString(R.string.settings_disable_pin));
        findViewById(R.id.changePinLayer).setVisibility(View.GONE);
    }

    /**
     * Asks EzBioSDK whether the stored bio ID has a face-and-voice enrollment. Any exception,
     * including one from AppDataManager, gives true. The callers then take their enrolled path and
     * skip enrollUser.
     */
    private boolean isUserEnrolled() {
        boolean result = false;
        try {
            String bioId = AppDataManager.getInstance(null).getUserBioId();
            result = EzBioSDK.isUserEnrolled(bioId, Constants.ENROLL_FACE_AND_VOICE);
        } catch (Exception ex) {
            result = true;
        }
        return result;
    }

    /**
     * Refuses without a network or without accounts. In both cases the face/voice toggle, stored
     * flag and title are reset and an alert is shown before any permission or enrollment screen.
     */
    private void enrollUser() {
        if(!isNetworkAvailable()) {
            bioToggle.setChecked(false);
            AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
            ((TextView) findViewById(R.id.settings_biotitle)).setText(getString(R.string.face_voice_enable));
            showAlert(10, SettingsActivity.this);
            return;
        }

        if(EzAccountManager.getInstance(SettingsActivity.this).getNumOfAccounts() == 0) {
            bioToggle.setChecked(false);
            AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
            ((TextView) findViewById(R.id.settings_biotitle)).setText(getString(R.string.face_voice_enable));
            showAlert(32, 0, SettingsActivity.this);
            return;
        }

        // checkPermissionForAction 0 makes the permission results continue into enrollment rather
        // than into disabling or deleting.
        BIO_AUTH_OP_MODE = 1;
        checkPermissionForAction = 0;

        showAlert(
                getString(R.string.enroll_label),
                getString(R.string.start_enroll_msg),
                getString(R.string.button_ok),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog();
                        // On Android M and later, camera (request 9001) and then audio (9002) must
                        // be granted, with each result asking for the next permission or launching
                        // enrollment. Below M, permissions are granted at install time, so
                        // enrollment starts directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int camera = ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.CAMERA);
                            if (camera != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.CAMERA}, 9001);
                            } else {
                                int record = ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.RECORD_AUDIO);
                                if (record != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 9002);
                                } else {
                                    Intent enrollIntent = new Intent(SettingsActivity.this, EzEnrollActivity.class);
                                    enrollIntent.putExtra("user_id", AppDataManager.getInstance(SettingsActivity.this).getUserBioId());
                                    enrollIntent.putExtra("enrollment_type", Constants.ENROLL_FACE_AND_VOICE);
                                    // Enrollment reports back under request code 10001, which
                                    // reads the result from the "enrollmentStatus" preferences.
                                    startActivityForResult(enrollIntent, 10001);
                                }
                            }
                        } else {
                            Intent enrollIntent = new Intent(SettingsActivity.this, EzEnrollActivity.class);
                            enrollIntent.putExtra("user_id", AppDataManager.getInstance(SettingsActivity.this).getUserBioId());
                            enrollIntent.putExtra("enrollment_type", Constants.ENROLL_FACE_AND_VOICE);
                            startActivityForResult(enrollIntent, 10001);
                        }
                    }
                },
                getString(R.string.button_cancel),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle is reset and the method given up for enrolment is turned
                        // back on.
                        cancelDialog();
                        // Only the toggle is reset here; the stored face/voice flag is left as it
                        // is.
                        bioToggle.setChecked(false);
                        restoreMethodGivenUp();
                    }
                }
        );
    }

    /**
     * An empty grantResults array counts as a denial, as happens when the request is interrupted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Audio permission, asked for after the camera or directly when the camera was already
            // granted.
            case 9002: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(checkPermissionForAction == 0) {
                        Intent enrollIntent = new Intent(SettingsActivity.this, EzEnrollActivity.class);
                        enrollIntent.putExtra("user_id", AppDataManager.getInstance(SettingsActivity.this).getUserBioId());
                        startActivityForResult(enrollIntent, 10001);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    } else if(checkPermissionForAction == 1) {
                        disableFaceVoice();
                    } else if(checkPermissionForAction == 2) {
                        promptToDeleteUser();
                    }
                } else {
                    // On a denial during enrollment, face/voice goes back to off. For a disable or
                    // delete, the toggle is shown on again, because face/voice could not be
                    // verified and stays active.
                    if(checkPermissionForAction == 0) {
                        bioToggle.setChecked(false);
                    } else {
                        bioToggle.setChecked(true);
                    }
                }
                break;
            }
            // Camera permission. Once granted, audio is requested if it is still missing, so the
            // two dialogs come one after the other before the chosen action runs.
            case 9001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //request for record permission if not granted yet
                    int permissionRecord = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                    if (permissionRecord != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 9002);
                    } else {
                        if(checkPermissionForAction == 0) {
                            Intent enrollIntent = new Intent(SettingsActivity.this, EzEnrollActivity.class);
                            enrollIntent.putExtra("user_id", AppDataManager.getInstance(SettingsActivity.this).getUserBioId());
                            enrollIntent.putExtra("enrollment_type", Constants.ENROLL_FACE_AND_VOICE);
                            startActivityForResult(enrollIntent, 10001);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        } else if(checkPermissionForAction == 1) {
                            disableFaceVoice();
                        } else if(checkPermissionForAction == 2) {
                            promptToDeleteUser();
                        }
                    }
                } else {
                    if(checkPermissionForAction == 0) {
                        bioToggle.setChecked(false);
                    } else {
                        bioToggle.setChecked(true);
                    }
                }
                break;
            }
            // Fingerprint permission asked for by the fingerprint toggle. A grant repeats the
            // registered-prints check; a denial turns the setting off.
            case 9005: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (HAS_REGISTERED_PRINTS_6_0) {
                        fingerToggle.setChecked(true);
                        AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
                    } else {
                        fingerToggle.setChecked(false);
                        AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
                        showAlert(24, SettingsActivity.this);
                    }
                } else {
                    fingerToggle.setChecked(false);
                    AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
                }
                break;
            }
        }
    }

    /**
     * Each request code matches one launch in this class. The face/voice and PIN screens report
     * their real outcome through shared preferences or the result extras, and these branches apply
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 10001) {
            switch(resultCode) {
                case Activity.RESULT_OK:
                case Activity.RESULT_CANCELED:
                    // OK and CANCELED are treated alike, because the outcome is in the
                    // "enrollmentStatus" preferences: arg0 is the status and arg1 is the message.
                    // The preferences are cleared at once so a later result does not reread stale
                    // values. A missing arg0 reads as -1 and takes the failure path.
                    SharedPreferences statusPref = getSharedPreferences("enrollmentStatus", MODE_PRIVATE);
                    int arg0 = statusPref.getInt("arg0",-1);
                    String arg1 = statusPref.getString("arg1",null);
                    statusPref.edit().clear().apply();

                    if(arg0 == 0) {
                        EzTokenApplication.printLog(">> enrollment success...");
                        showProcessingDialog(getString(R.string.pls_wait), getString(R.string.setting_up_enrollment));
                        try {
                            // The hash is trimmed, stored and face/voice enabled locally before
                            // sending. The delegate passes the response code to
                            // postSendBioHashReq, which sets the final state and dismisses the
                            // processing dialog.
                            String bioHash  = EzBioSDK.getBiometricHash(AppDataManager.getInstance(this).getUserBioId(), Constants.ENROLL_FACE_AND_VOICE);
                            EzTokenApplication.printLog(">> enrollment bioHash received " + (bioHash != null));
                            if(bioHash != null) {
                                bioHash = bioHash.trim();
                            }
                            AppDataManager.getInstance(this).setUserBioHash(bioHash);
                            AppDataManager.getInstance(this).setBioAuthEnabled(true);
                            sendBiometricDataPayload(true, bioEnrollUrl, isBioToggleOp, new SendBioHashDelegate() {
                                @Override
                                public void onBioHashSent(int responseCode) {
                                    postSendBioHashReq(responseCode);
                                }
                            });
                        } catch (Exception e) {
                            // If the hash cannot be read or sent, the given-up method comes back
                            // and face/voice is switched off.
                            cancelProcessingDialog();
                            restoreMethodGivenUp();
                            Log.d("EzToken", ">>exception from enrollment.. " + e.getMessage());
                            e.printStackTrace();
                            AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                            bioToggle.setChecked(false);
                            Toast.makeText(SettingsActivity.this, "Failed to add your profile.", Toast.LENGTH_LONG).show();
                            (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
                        }
                    } else {
                        EzTokenApplication.printLog(">> enrolment failed, justFinishedActivation ? " + justFinishedActivation);

                        // Right after activation a profile is required, so the required-enrollment
                        // alert appears again and its only button restarts enrollUser.
                        if(justFinishedActivation) {
                            showAlert(getString(R.string.face_voice_required_title), getString(R.string.face_voice_required_msg), getString(R.string.btn_continue), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cancelDialog();
                                    currentSecurity = -1;
                                    isBioToggleOp = false;
                                    enrollUser();
                                }
                            }, null, null);
                        }
                        restoreMethodGivenUp();
                        Log.d("EzToken", ">> enrollment cancelled ");
                        AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                        bioToggle.setChecked(false);
                        Toast.makeText(SettingsActivity.this, "Failed to add your profile. " + arg1, Toast.LENGTH_LONG).show();
                        // Removing forcedEnrollForAuth keeps postSendBioHashReq from treating a
                        // later enrollment as forced.
                        getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().remove("forcedEnrollForAuth").apply();
                        ((TextView) findViewById(R.id.settings_biotitle)).setText(getString(R.string.face_voice_enable));
                    }
                    break;
                // A custom result code from the enrollment screen. It reverts like a failure, but
                // shows no toast.
                case -999:
                    restoreMethodGivenUp();
                    AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                    bioToggle.setChecked(false);
                    getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().remove("forcedEnrollForAuth").apply();
                    (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
            }
            // Reached for every enrollment result, including result codes the switch does not
            // list.
            BIO_AUTH_OP_MODE = -1;
        } else if(requestCode == 10002) {
            // When this result is cancelled, fingerprint is left off. Face/voice then either goes
            // through enrollment or, with a profile already enrolled, becomes the active method.
            if(resultCode == Activity.RESULT_CANCELED) {
                fingerToggle.setChecked(false);
                if(!userIsEnrolled) {
                    enrollUser();
                } else {
                    AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
                    AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
                    bioToggle.setChecked(true);
                }
            }
            BIO_AUTH_OP_MODE = -1;
        } else if(requestCode == 10003) {
            // The face/voice check started by disableFaceVoice. "authCode" 0 in the "authStatus"
            // preferences means a pass; a missing value reads as -1 and shows the timeout toast.
            // The preferences are cleared before acting.
            SharedPreferences statusPref = getSharedPreferences("authStatus", MODE_PRIVATE);
            int authCode = statusPref.getInt("authCode", -1);
            boolean BIO_AUTH_OP_MODE_RESULT = false;
            if(authCode == 0) {
                BIO_AUTH_OP_MODE_RESULT = true;
            } else {
                Toast.makeText(this, getString(R.string.timeout_msg), Toast.LENGTH_SHORT).show();
            }
            EzTokenApplication.printLog(">> received authCode "+authCode+", BIO_AUTH_OP_MODE_RESULT=" + BIO_AUTH_OP_MODE_RESULT);
            statusPref.edit().clear().apply();

            if(BIO_AUTH_OP_MODE_RESULT) {
                // The PIN as target: if it is already enabled, the state is simply reapplied with
                // face/voice off. Otherwise a saved PIN is reused, or SetPinActivity asks for a
                // new one.
                if(authOpFlag == 0) {
                    if (AppDataManager.getInstance(SettingsActivity.this).isPinEnabled()) {
                        pinToggle.setChecked(true);
                        AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(true);
                        bioToggle.setChecked(false);
                        AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                        (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
                        findViewById(R.id.settings_changepin).setEnabled(true);
                        findViewById(R.id.settings_changepin).setClickable(true);
                        findViewById(R.id.changePinLayer).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.settings_securetitle)).setText(getString(R.string.settings_disable_pin));
                        findViewById(R.id.changePinLayer).setVisibility(View.GONE);
                    } else {
                        if(AppDataManager.getInstance(SettingsActivity.this).isPinSet()) {
                            handleEnablePINUI();
                        } else {
                            isPINToggleOp = true;
                            Intent pinIntent = new Intent(SettingsActivity.this, SetPinActivity.class);
                            startActivityForResult(pinIntent, 8001);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }
                    }
                } else if(authOpFlag == 2) {
                    fingerToggle.setChecked(true);
                    AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
                    bioToggle.setChecked(false);
                    AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                    (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
                } else {
                    EzTokenApplication.printLog(">> no security setting enabled, switching off face-voice");
                    bioToggle.setChecked(false);
                    AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                    (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
                }
            } else {
                // On a failed check, the target method is reverted and face/voice stays on,
                // because the user was not verified.
                if(authOpFlag == 2) {
                    fingerToggle.setChecked(false);
                    AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
                }
                else if(authOpFlag == 0) {
                    pinToggle.setChecked(false);
                    AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(false);
                }
                bioToggle.setChecked(true);
                AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
                (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_disable));
            }

            BIO_AUTH_OP_MODE = -1;
            // The switch is finished, so the target is cleared before the next toggle.
            authOpFlag = -1;
        } else if(requestCode == 10004) {
            // Only an OK result turns face/voice on. Any other result shows the timeout toast and
            // changes nothing.
            if(resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, getString(R.string.timeout_msg), Toast.LENGTH_SHORT).show();
            } else {
                bioToggle.setChecked(true);
                AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
            }

            BIO_AUTH_OP_MODE = -1;
        } else if(requestCode == 10005) {
            // The face/voice check before deleting the profile. A pass goes on to deleteUser. A
            // failure re-enables the delete row and hides the overlay that promptToDeleteUser
            // showed. The status is cleared afterwards.
            SharedPreferences statusPref = getSharedPreferences("authStatus", MODE_PRIVATE);
            int authCode = statusPref.getInt("authCode", -1);
            if(authCode == 0) {
                deleteUser();
            } else {
                Toast.makeText(this, getString(R.string.timeout_msg), Toast.LENGTH_SHORT).show();
                findViewById(R.id.deletelayout).setEnabled(true);
                findViewById(R.id.deletelayout).setClickable(true);
                (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_disable));
                findViewById(R.id.delBioLayer).setVisibility(View.GONE);
            }
            statusPref.edit().clear().apply();
            BIO_AUTH_OP_MODE = -1;
        } else if(requestCode == 8004) {

            switch(resultCode) {
                case Activity.RESULT_OK:
                    // The PIN check started by disablePIN. A non-empty "extra" in the result means
                    // the PIN passed. The target is then turned on, with face/voice going through
                    // enrollment when no profile exists, and the PIN is switched off with the
                    // change-PIN row covered. A null or empty extra keeps the PIN on.
                    String extra = data.getStringExtra("extra");
                    //check if request is finger or biometric
                    if (extra != null && extra.length() > 0) {
                        if(authOpFlag == 1) {
                            if (!userIsEnrolled) {
                                enrollUser();
                            } else {
                                bioToggle.setChecked(true);
                                AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
                                (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_disable));
                            }
                        }else if(authOpFlag == 2) {
                            fingerToggle.setChecked(true);
                            AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
                        }

                        pinToggle.setChecked(false);
                        AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(false);
                        findViewById(R.id.settings_changepin).setEnabled(false);
                        findViewById(R.id.settings_changepin).setClickable(false);
                        findViewById(R.id.changePinLayer).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.settings_securetitle)).setText(getString(R.string.settings_enable_pin));
                    } else {
                        if(authOpFlag == 1) {
                            bioToggle.setChecked(false);
                            AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                        } else if(authOpFlag == 2) {
                            fingerToggle.setChecked(false);
                            AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
                        }

                        pinToggle.setChecked(true);
                        AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(true);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    // On cancel, the PIN stays on and any target the user had switched on is
                    // turned back off.
                    if(authOpFlag == 1) {
                        bioToggle.setChecked(false);
                        AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                    } else if(authOpFlag == 2) {
                        fingerToggle.setChecked(false);
                        AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
                    }

                    pinToggle.setChecked(true);
                    AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(true);
                    break;
                case -999:
                    // A custom result code from the PIN screen. This screen gives way to
                    // HomeActivity without the splash.
                    Intent homeIntent = new Intent(SettingsActivity.this, HomeActivity.class);
                    homeIntent.putExtra("showSplash", false);
                    startActivity(homeIntent);
                    finish();
                    break;
            }
        } else if(requestCode == 8001) {
            // The result of SetPinActivity.
            if(resultCode == Activity.RESULT_OK) {
                EzTokenApplication.printLog(">> onActivityResult, isPINToggleOp ? " + isPINToggleOp);
                //not started from the toggle: continue to home after activation
                if(!isPINToggleOp) {
                    prepareToGoHomePostActivation();
                    return;
                } else {
                    // Started from a toggle: the new PIN becomes the single active method and is
                    // marked as set.
                    pinToggle.setChecked(true);
                    AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(true);
                    AppDataManager.getInstance(SettingsActivity.this).setPinSet(true);
                    fingerToggle.setChecked(false);
                    AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
                    bioToggle.setChecked(false);
                    AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                    ((TextView) findViewById(R.id.settings_biotitle)).setText(getString(R.string.face_voice_enable));
                    findViewById(R.id.settings_changepin).setEnabled(true);
                    findViewById(R.id.settings_changepin).setClickable(true);
                    findViewById(R.id.changePinLayer).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.settings_securetitle)).setText(getString(R.string.settings_disable_pin));
                }
            } else if(resultCode == Activity.RESULT_CANCELED) {
                // On cancel no PIN was saved, so the PIN toggle and stored flag go off.
                pinToggle.setChecked(false);
                AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen with the reverse slide.
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Runs each time the window regains focus, including after dialogs and other activities
        // close. It brings the screen back in line with the stored settings and the SDK's
        // enrollment state.
        if (focus) {
            setTypeface(findViewById(android.R.id.content));
            // Cached for the result branches and the fingerprint callback. The delete-profile row
            // is usable only while a profile is enrolled.
            userIsEnrolled = isUserEnrolled();

            Log.d("EzToken", ">>window has focus "+userIsEnrolled);

            findViewById(R.id.deletelayout).setEnabled(userIsEnrolled);
            findViewById(R.id.deletelayout).setClickable(userIsEnrolled);
            findViewById(R.id.settings_del_biotitle).setEnabled(userIsEnrolled);
            findViewById(R.id.delBioLayer).setVisibility(userIsEnrolled ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(R.id.settings_del_biotitle)).setTypeface(mCodaTypeface);
            (((TextView) findViewById(R.id.settings_del_biotitle))).setEnabled(userIsEnrolled);
            (((TextView) findViewById(R.id.settings_del_biotitle))).setClickable(userIsEnrolled);

            boolean bioEnabled = AppDataManager.getInstance(SettingsActivity.this).isBioAuthEnabled();
            (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(bioEnabled ? R.string.face_voice_disable : R.string.face_voice_enable ));

            TextView gatewayText = (TextView) findViewById(R.id.settings_gatewaysubtitle);
            gatewayText.setText(AppDataManager.getInstance(this).getGatewayURL());

            // With fingerprint stored as on, the toggle is checked only when the device has
            // registered prints. Otherwise the row is hidden but the stored flag is left
            // unchanged.
            if(AppDataManager.getInstance(SettingsActivity.this).isFingerScannerEnabled()) {

                if(IS_FINGERPRINT_DEVICE_6_0 && HAS_REGISTERED_PRINTS_6_0) {
                    fingerToggle.setChecked(true);
                    findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
                } else if(IS_FINGERPRINT_DEVICE && HAS_REGISTERED_PRINTS) {
                    fingerToggle.setChecked(true);
                    findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
                    findViewById(R.id.settings_fingertitlelayout).setVisibility(View.GONE);
                }

            } else {
                // With fingerprint stored as off, the row is shown only on devices that have
                // registered prints. For a device of neither kind the visibility set in
                // initUIElements stays.
                fingerToggle.setChecked(false);
                if(IS_FINGERPRINT_DEVICE_6_0) {
                    if(!HAS_REGISTERED_PRINTS_6_0) {
                        findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
                        findViewById(R.id.settings_fingertitlelayout).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
                    }
                } else if(IS_FINGERPRINT_DEVICE) {
                    if(!HAS_REGISTERED_PRINTS) {
                        findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
                        findViewById(R.id.settings_fingertitlelayout).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
                    }
                }
            }

            updateGCMTokenLabel();
        }
    }

    /**
     * Opens PinActivity in settings mode. Its 8004 result decides whether the PIN goes off and the
     * target in authOpFlag goes on.
     */
    private void disablePIN() {
        Intent i = new Intent(SettingsActivity.this, PinActivity.class);
        i.putExtra("isFromSettings", true);
        startActivityForResult(i, 8004);
        overridePendingTransition(R.anim.right_in,R.anim.left_out);
    }

    /**
     * When the sensor is unsupported or has no prints, the target is reverted, fingerprint stays
     * on and authOpFlag is cleared. The scan is still started afterwards, so the callback runs
     * with authOpFlag -1. An exception from the SDK shows an error alert and leaves the toggles as
     * they are.
     */
    private void disableFinger() {
        FINGER_AUTH_OP_MODE = 3;

        try {
            if(!EzTokenSDK.isFingerprintSupported(SettingsActivity.this) || !EzTokenSDK.isFingerprintRegistered(SettingsActivity.this)) {
                EzTokenApplication.printLog(">> " + EzTokenSDK.isFingerprintSupported(SettingsActivity.this) + ", " + EzTokenSDK.isFingerprintRegistered(SettingsActivity.this));
                if(authOpFlag == 0) {
                    pinToggle.setChecked(false);
                    AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(false);
                }else if(authOpFlag == 1) {
                    bioToggle.setChecked(false);
                    AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                }

                fingerToggle.setChecked(true);
                AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
                authOpFlag =-1;
            }
            setupAuthCallback();
            doFingerprintAuthentication(absFingerprint);
        } catch (Exception e) {
            showAlert(getString(R.string.error_title), getString(
                            R.string.error_finger_scan), getString(
                            R.string.button_ok), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                        }
                    }, null, null);
        }
    }

    /**
     * Starts face-or-voice authentication with liveness on. The 10003 branch applies the result
     * according to authOpFlag.
     */
    private void disableFaceVoice() {
        BIO_AUTH_OP_MODE = 3;
        Intent authOpenIntent = new Intent(SettingsActivity.this, EzAuthenticationActivity.class);
        EzBioSDK.setUseLiveness(true);
        authOpenIntent.putExtra("user_id", AppDataManager.getInstance(SettingsActivity.this).getUserBioId());
        authOpenIntent.putExtra("auth_mode", Constants.AUTH_FACE_OR_VOICE);
        startActivityForResult(authOpenIntent, 10003);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Needs a network before anything else. On Android M and later, checkPermissions(true) secures
     * the camera and then calls promptToDeleteUser; on older versions the prompt appears directly.
     */
    public void deleteBioProfile(View v) {
        if(!isNetworkAvailable()) {
            showAlert(getString(R.string.error_title), getString(R.string.alert_internet_connection_error_msg), getString(R.string.button_ok), new OnClickListener() {
                @Override
                public void onClick(View w) {
                    cancelDialog();
                }
            }, null, null);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions(true);
        } else {
            promptToDeleteUser();
        }
    }

    /**
     * On "yes", the delete row is disabled and its overlay shown before authentication, so it
     * cannot be started twice. The 10005 branch restores the row if the check fails.
     */
    protected void promptToDeleteUser() {
        showAlert(getString(R.string.user_delete_title),
                getString(R.string.user_delete_prompt),
                getString(android.R.string.yes),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog();

                        findViewById(R.id.deletelayout).setEnabled(false);
                        findViewById(R.id.deletelayout).setClickable(false);
                        (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
                        findViewById(R.id.delBioLayer).setVisibility(View.VISIBLE);

                        BIO_AUTH_OP_MODE = 4;
                        Intent authOpenIntent = new Intent(SettingsActivity.this, EzAuthenticationActivity.class);
                        EzBioSDK.setUseLiveness(true);
                        authOpenIntent.putExtra("user_id", AppDataManager.getInstance(SettingsActivity.this).getUserBioId());
                        authOpenIntent.putExtra("auth_mode", Constants.AUTH_FACE_OR_VOICE);
                        startActivityForResult(authOpenIntent, 10005);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                },
                getString(android.R.string.no),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog();
                    }
                });

    }

    /**
     * Sets bioUpdateReqType to 2 so that postDeleteUserReq takes the delete branch once the
     * payload request answers. authMode -1 is passed because no other method is being switched on.
     */
    protected void deleteUser() {
        Log.d("EzToken", "=========== deleting enrollment =============");
        bioUpdateReqType = 2;
        showProcessingDialog(getString(R.string.pls_wait), getString(R.string.deleting_enrollment));

        sendBiometricDataPayload(false, null, false, new SendBioHashDelegate() {
            @Override
            public void onBioHashSent(int responseCode) {
                postDeleteUserReq(responseCode, -1);
            }
        });
    }

    /**
     * Dismisses the processing dialog first. A negative code means the request failed: alert 31 is
     * shown and bioUpdateReqType keeps its value. Otherwise the code branches on bioUpdateReqType.
     */
    public void postDeleteUserReq(int code, int authMode) {
        cancelProcessingDialog();

        EzTokenApplication.printLog("============ postDeleteUserReq enters code = ["+code+"] =========");
        //negative code means the request failed
        if(code < 0) {
            showAlert(31, 0, SettingsActivity.this);
        } else {
            if(bioUpdateReqType == 1) {
                bioUpdateReqType = -1;
                // authMode 0 moves to the PIN (asking for one if it is not enabled), 2 moves to
                // fingerprint, and anything else just turns face/voice off.
                if(authMode == 0) {
                    if(AppDataManager.getInstance(SettingsActivity.this).isPinEnabled()) {
                        pinToggle.setChecked(true);
                        AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(true);
                        bioToggle.setChecked(false);
                        AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                        (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
                    } else {
                        isPINToggleOp = true;
                        Intent pinIntent = new Intent(SettingsActivity.this, SetPinActivity.class);
                        startActivityForResult(pinIntent, 8001);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                } else if(authMode == 2) {
                    fingerToggle.setChecked(true);
                    AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
                    bioToggle.setChecked(false);
                    AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                    (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
                } else {
                    bioToggle.setChecked(false);
                    AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                    (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
                }
            } else if(bioUpdateReqType == 2) {
                EzTokenApplication.printLog("=========== postDeleteUserReq delete mode =============");
                try {
                    // The local SDK enrollment is removed. Only when the callback reports no error
                    // are the stored hash, face/voice flag, delete row and biometricHashSent
                    // cleared.
                    EzBioSDK.deleteUser(AppDataManager.getInstance(SettingsActivity.this).getUserBioId(), Constants.ENROLL_FACE_AND_VOICE, new EzBioSDK.DeleteUICallback() {
                        @Override
                        public void updateUI(Exception error) {
                            EzTokenApplication.printLog("delete delegate firing... arg0==null? "+(error == null));
                            if(error == null) {
                                userIsEnrolled = false;
                                AppDataManager.getInstance(SettingsActivity.this).setUserBioHash(null);
                                bioToggle.setChecked(false);
                                AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                                findViewById(R.id.deletelayout).setEnabled(false);
                                findViewById(R.id.deletelayout).setClickable(false);
                                (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
                                findViewById(R.id.delBioLayer).setVisibility(View.VISIBLE);

                                getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putBoolean("biometricHashSent", false).apply();
                            } else {
                                Toast.makeText(SettingsActivity.this, "Unable to delete user, " + error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(SettingsActivity.this, "Unable to delete user, " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                bioUpdateReqType = -1;
            } else {
                bioUpdateReqType = -1;
            }
        }
    }

    /**
     * Handles the response code for the biometric hash sent after enrollment: 0 is success and 2
     * leads home after activation. Any other code counts as a failure that undoes the enrollment.
     * Each branch dismisses the processing dialog.
     */
    public void postSendBioHashReq(int responseCode) {
        EzTokenApplication.printLog(">> postSendBioHashReq enters with code " + responseCode);
        SharedPreferences appDataPrefs = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        final boolean sendHashDueToForcedEnroll = appDataPrefs.getBoolean("forcedEnrollForAuth", false);
        final int code = responseCode;
        final AppDataManager appData = AppDataManager.getInstance(SettingsActivity.this);
        // For an enrollment forced for authentication, only face/voice is turned on. The flag is
        // then removed so the next enrollment is handled normally.
        if(sendHashDueToForcedEnroll && code == 0) {
            appData.setBioAuthEnabled(true);
            bioToggle.setChecked(true);
            ((TextView) findViewById(R.id.settings_biotitle)).setText(getString(R.string.face_voice_disable));
            appDataPrefs.edit().putBoolean("biometricHashSent", true).apply();
            appDataPrefs.edit().remove("forcedEnrollForAuth").apply();
            cancelProcessingDialog();
        } else if(code == 0) {
            appData.setPinEnabled(false);
            appData.setFingerScannerEnabled(false);
            appData.setBioAuthEnabled(true);
            bioToggle.setChecked(true);
            fingerToggle.setChecked(false);
            pinToggle.setChecked(false);
            appDataPrefs.edit().putBoolean("biometricHashSent", true).apply();
            Toast.makeText(SettingsActivity.this, getString(R.string.enroll_complete), Toast.LENGTH_LONG).show();
            ((TextView) findViewById(R.id.settings_biotitle)).setText(getString(R.string.face_voice_disable));
            cancelProcessingDialog();
        } else if(code == 2) {
            bioToggle.setChecked(false);
            appData.setBioAuthEnabled(false);
            findViewById(R.id.deletelayout).setEnabled(true);
            findViewById(R.id.deletelayout).setClickable(true);
            (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
            findViewById(R.id.delBioLayer).setVisibility(View.VISIBLE);
            prepareToGoHomePostActivation();
            cancelProcessingDialog();
        } else {
            appData.setBioAuthEnabled(false);
            bioToggle.setChecked(false);
            Toast.makeText(SettingsActivity.this, "Failed to add your profile.", Toast.LENGTH_LONG).show();
            showAlert(30, 0, SettingsActivity.this);
            restoreMethodGivenUp();

            try {
                EzBioSDK.deleteUser(AppDataManager.getInstance(SettingsActivity.this).getUserBioId(), Constants.ENROLL_FACE_AND_VOICE, new EzBioSDK.DeleteUICallback() {
                    @Override
                    public void updateUI(Exception error) {
                        if(error == null) {
                            bioToggle.setChecked(false);
                            appData.setBioAuthEnabled(false);
                            appData.setUserBioHash(null);
                            findViewById(R.id.deletelayout).setEnabled(false);
                            findViewById(R.id.deletelayout).setClickable(false);
                            (((TextView) findViewById(R.id.settings_biotitle))).setText(getString(R.string.face_voice_enable));
                            findViewById(R.id.delBioLayer).setVisibility(View.VISIBLE);

                            getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putBoolean("biometricHashSent", false).apply();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            cancelProcessingDialog();
        }
    }

    /**
     * Only the camera is checked here. If it is missing, the 9001 result also asks for audio
     * before acting. If the camera is already granted, the action runs without checking audio.
     */
    protected void checkPermissions(boolean isDelete) {
        checkPermissionForAction = isDelete ? 2 : 1;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 9001);
        } else {
            if(isDelete) {
                promptToDeleteUser();
            } else {
                disableFaceVoice();
            }
        }
    }

    /**
     * Status 0 is success; -1, 1 (cancelled) and 3 are failures. On success fingerprint goes off and
     * authOpFlag picks its replacement. On failure the target reverts and fingerprint stays on.
     * Other status values change nothing.
     */
    private void setupAuthCallback() {
        absFingerprint = new EzTokenSDK.AbsFingerprint(SettingsActivity.this) {
            @Override
            public void fingerprintAuthenticated(int status,String message) {
                switch(status) {
                    // A passed scan while disableFinger is running turns fingerprint off and then
                    // switches on the method held in authOpFlag. A PIN that is not yet enabled is
                    // either reused or newly set through 8001.
                    case 0:
                        if(FINGER_AUTH_OP_MODE == 3) {
                            fingerToggle.setChecked(false);
                            AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
                            FINGER_AUTH_OP_MODE_RESULT = true;

                            if(authOpFlag == 0) {
                                if(!AppDataManager.getInstance(SettingsActivity.this).isPinEnabled()) {
                                    if(AppDataManager.getInstance(SettingsActivity.this).isPinSet()) {
                                        handleEnablePINUI();
                                    } else {
                                        isPINToggleOp = true;
                                        Intent pinIntent = new Intent(SettingsActivity.this, SetPinActivity.class);
                                        startActivityForResult(pinIntent, 8001);
                                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                    }
                                } else {
                                    pinToggle.setChecked(true);
                                    AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(true);
                                }
                            } else if(authOpFlag == 1) {
                                if (!userIsEnrolled) {
                                    enrollUser();
                                } else {
                                    bioToggle.setChecked(true);
                                    AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
                                }
                            }
                        }
                        break;

                    case -1:
                    case 1:
                    case 3:
                        if(FINGER_AUTH_OP_MODE == 3) {
                            if(authOpFlag == 0) {
                                pinToggle.setChecked(false);
                                AppDataManager.getInstance(SettingsActivity.this).setPinEnabled(false);
                            }else if(authOpFlag == 1) {
                                bioToggle.setChecked(false);
                                AppDataManager.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
                            }
                        }
                        // Fingerprint is turned back on for these statuses whatever
                        // FINGER_AUTH_OP_MODE holds, and the pending target is dropped.
                        fingerToggle.setChecked(true);
                        AppDataManager.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
                        authOpFlag = -1;
                        break;
                }
            }
        };
    }

    private void updateGCMTokenLabel() {
        EzTokenApplication.printLog(">> calling updateGCMTokenLabel in settings...");
        // Passes the push sender ID from resources and the token label to updateGCMTokenInfo. It
        // is skipped when the layout has no such label.
        String senderIds = getString(R.string.gcm_project_number);
        TextView mDisplay = (TextView) findViewById(R.id.settings_gcmregtoken_txt);
        if (mDisplay != null) {
            mDisplay.setTypeface(mCodaTypeface);
            updateGCMTokenInfo(senderIds, mDisplay);
        }
    }

    private void doChangePIN() {
        // Does nothing while the PIN is off. Otherwise it opens PinActivity in change mode as a
        // normal start, not for a result, and this screen finishes.
        if (AppDataManager.getInstance(SettingsActivity.this).isPinEnabled()) {
            Intent i = new Intent(this, PinActivity.class);
            i.putExtra("isFromSettings", true);
            i.putExtra("isPINChange", true);
            startActivity(i);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    private void prepareToGoHomePostActivation() {
        // Rebuilds the extras that goHome needs from the "activationData" preferences saved by
        // saveActivationData. Missing values come back as null and false.
        SharedPreferences activationDataPrefs = getSharedPreferences("activationData", 0);
        String pushServer = activationDataPrefs.getString("pushRegistrationGateway", null);
        boolean activated = activationDataPrefs.getBoolean("justFinishedActivation", false);
        String serviceName = activationDataPrefs.getString("serviceName", null);

        Intent backupIntent = new Intent();
        backupIntent.putExtra("pushRegistrationGateway", pushServer);
        backupIntent.putExtra("serviceName", serviceName);
        backupIntent.putExtra("justFinishedActivation", activated);

        goHome(backupIntent);
    }

    public void setGatewayURL(View view) {}
}
