/*
 * Runs the screen shown after a QR scan. It reads the requested action from the launching intent,
 * shows a loading ring, then either activates tokens or sends a signed authorization to the
 * gateway. Activation data becomes one of three things: a registration code the user confirms
 * (offline), a worker-thread step plus an HTTP POST whose reply returns through didFinishLoadData
 * (online), or a direct SDK activation (OATH). Instance fields filled by processActivationData are
 * read by the later activation steps. The static processingAction decides how each HTTP reply is
 * handled. Results are reported by starting the home, settings or result screen and finishing this
 * one, often after an alert.
 */
package com.telrinia.android.eztoken.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.manager.EzAccountManager;
import com.telrinia.android.eztoken.utils.HttpPostUtil;
import com.telrinia.android.eztoken.utils.TokenUtil;
import com.telrinia.android.eztoken.widgets.LoadingView;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.exception.EzException;
import com.icicibank.icicidigitaltoken.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the HttpPostUtil callback, so both gateway requests started here report back through
 * didFinishLoadData or didFailLoadData.
 */
public class ProcessingActivity extends SuperActivity implements HttpPostUtil.Callback {

    private LoadingView loadingView;
    private FrameLayout mainFrameLayout;

    /**
     * Static, so its value is shared by every instance and outlives this one. It is set from the
     * intent in processIntent and forced to PROCESS_AUTHORIZATION_TX by processTxAuthData, so
     * login and transaction replies take the same branch.
     */
    public static int processingAction;
    public static final int PROCESS_ACTIVATION = 100;
    public static final int PROCESS_AUTHORIZATION_LOGIN = 101;
    public static final int PROCESS_AUTHORIZATION_TX = 102;
    /**
     * Stays -1 until an activation intent is read. Then 1 selects the offline branch and 0 the
     * online branch of processActivationData. The intent default is 0.
     */
    private int activationQRTypeScanned = -1;

    public static final String PROCESS_ACTION = "processAction";
    public static final String EXTRA_QR_DATA = "qrData";
    public static final String EXTRA_AUTH_DATA = "authData";
    public static final String EXTRA_TX_STAT = "txStatus";
    public static final String EXTRA_GATEWAY_ENDPOINT = "gatewayUrl";
    public static final String QR_DATA_OAUTH = "isOAuthQRData";

    /**
     * Filled from the parsed activation QR and read later by handleACTMPResponse,
     * saveActivatedEzAccount and beginPostTokenActivationSequence. activationTSN is only set on
     * the offline branch.
     */
    private String activationGID, activationUID, activationServiceName, activationTSN, activationGatewayURL;
    private String accessControlType;
    /**
     * Parsed into numOfTokensInt. A count of 1 activates on the calling thread; any other count
     * uses a worker thread.
     */
    private String numOfTokensStr;
    private int numOfTokensInt;

    /**
     * Reset on every processIntent. It is taken from the intent for authorizations and copied from
     * activationGatewayURL before the activation POST. goHomeActivity and the settings screen
     * receive it as the push registration gateway.
     */
    private String gatewayURL = null;
    /**
     * Forwarded unchanged to ResultActivity as "authStatus" once the gateway accepts the
     * authorization.
     */
    int txStatus;
    /**
     * Becomes true once the offline registration layout is shown. From then on the back key is no
     * longer swallowed and asks for cancel confirmation.
     */
    private boolean isShowingRegScreenContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        hasActionBar = true;
        EditActionEnabled = false;
        menuButtonEnabled = false;
        currentWindowTitle = getString(R.string.app_name);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_processing);
        mainFrameLayout = (FrameLayout) findViewById(R.id.imgcontainer);

        final Intent intent = getIntent();
        // The Handler is created on the main thread, so processIntent runs there. The 500 ms delay
        // lets the loading ring, started just below, appear before processing begins.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                processIntent(intent);
            }
        }, 500);

        startLoadingAnimation();
    }

    /**
     * Only PROCESS_ACTIVATION and the two authorization actions are acted on. A missing intent,
     * missing extras or any other action leaves the screen showing only the loading ring.
     */
    private void processIntent(Intent intent) {
        gatewayURL = null;

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                processingAction = bundle.getInt(PROCESS_ACTION);
                String qrData;

                if (processingAction == PROCESS_ACTIVATION) {
                    qrData = bundle.getString(EXTRA_QR_DATA);
                    activationQRTypeScanned = bundle.getInt("activationQRTypeScanned", 0);

                    // OATH activation skips the gateway and finishes inside the SDK. Other
                    // activation QR codes go through processActivationData.
                    if (bundle.getBoolean(QR_DATA_OAUTH))
                        activateOAuthToken(qrData);
                    else
                        processActivationData(qrData);

                } else if (processingAction == PROCESS_AUTHORIZATION_LOGIN || processingAction == PROCESS_AUTHORIZATION_TX) {
                    qrData = bundle.getString(EXTRA_AUTH_DATA);
                    txStatus = bundle.getInt(EXTRA_TX_STAT);
                    // May be null. processTxAuthData then shows an alert instead of posting.
                    gatewayURL = bundle.getString(EXTRA_GATEWAY_ENDPOINT);

                    EzTokenApplication.printLog(">> processing received gateway url " + gatewayURL);
                    processTxAuthData(qrData);
                }
            }
        }
    }

    /**
     * Builds the loading screen in code: a LoadingView ring centred in the container with the logo
     * centred on top of it, since the logo is added second.
     */
    private void startLoadingAnimation() {
        FrameLayout layout = (FrameLayout) findViewById(R.id.imgcontainer);

        int ringsColor = getResources().getColor(R.color.rings);
        loadingView = new LoadingView(this, 850, ringsColor);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int deviceDPI = displaymetrics.densityDpi;

        // Ring size in pixels depends on density: 480 at xxxhdpi or above, 460 at xxhdpi, 450 at
        // xhdpi, 430 below that.
        int ringSize = 480;
        if (deviceDPI < DisplayMetrics.DENSITY_XXXHIGH) {
            if (displaymetrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH)
                ringSize = 460;
            else if (displaymetrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                ringSize = 450;
            else
                ringSize = 430;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ringSize, ringSize);
        params.gravity = Gravity.CENTER;

        // Turns the ring a quarter turn counter-clockwise before it is laid out.
        loadingView.setRotation(-90);
        loadingView.setLayoutParams(params);
        layout.addView(loadingView);

        ImageView icicileogo = new ImageView(this);
        // The logo is two fifths of the ring. For example, 480 / 2.5 gives 192 pixels and 430 /
        // 2.5 gives 172.
        int eglogoSize = (int) (ringSize / 2.5);

        params = new FrameLayout.LayoutParams(eglogoSize, eglogoSize);
        params.gravity = Gravity.CENTER;

        icicileogo.setLayoutParams(params);
        icicileogo.setBackground(getResources().getDrawable(R.drawable.ezm));
        layout.addView(icicileogo);

        loadingView.startAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, and so ignored, while processing. It is passed to the
        // superclass only once the registration screen is showing, which leads to onBackPressed.
        if (keyCode != KeyEvent.KEYCODE_BACK || isShowingRegScreenContent) return super.onKeyDown(keyCode, event);
        else return true;
    }

    @Override
    public void onBackPressed() {
        // Does not call the superclass, so back never closes the activity directly. On the
        // registration screen it asks whether to cancel activation (dialog type 2).
        if (isShowingRegScreenContent) showRegConfirmDialog(2);
    }

    @Override
    public void didFinishLoadData(String jsonData, int status, int purpose) {
        // Routes the reply by the static processingAction. An activation reply carries the
        // activated serial numbers; an authorization reply carries an "rc" code.
        if (processingAction == PROCESS_ACTIVATION) {
            handleACTMPResponse(jsonData);

        } else if (processingAction == PROCESS_AUTHORIZATION_LOGIN || processingAction == PROCESS_AUTHORIZATION_TX) {
            handleTxAuthResponse(jsonData);
        }
    }

    @Override
    public void didFailLoadData(String jsonData, int status, int purpose) {
        /**
         *       show error alert, then home screen
         */
        showAlert(getString(R.string.error_title), getString(R.string.alert_generic_error),
                getString(R.string.button_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A failed request always returns home, whichever action was running.
                        goHomeActivity(false, null);
                    }
                }, null, null);
    }

    /**
     * Parses the activation QR, rejects it if the device lacks the required biometric support or
     * the account already exists, then takes the offline or online branch. An EzException from the
     * parser or the SDK ends in the failure alert.
     */
    private void processActivationData(final String qrCodeString) {
        try {
            HashMap activationDetails = TokenUtil.getInstance(ProcessingActivity.this).getActivationDetails(qrCodeString);
            EzTokenApplication.printLog(">> activationDetails " + activationDetails);

            activationGID           = (String) activationDetails.get("gid");
            activationUID           = (String) activationDetails.get("uid");
            activationServiceName   = (String) activationDetails.get("gnm");
            activationGatewayURL    = (String) activationDetails.get("gatewayUrl");
            accessControlType       = (String) activationDetails.get("accessControlType");
            final String transID    = (String) activationDetails.get("tac");
            numOfTokensStr          = (String) activationDetails.get("numOfTokens");
            // Throws NumberFormatException if the count is missing or not numeric. That exception
            // is not the EzException this method catches.
            numOfTokensInt          = Integer.parseInt(numOfTokensStr);


            boolean alreadyExists = false;
            // The "tokenData" store holds one entry per saved token. Its keys are compared below
            // to detect a duplicate account.
            SharedPreferences prefs = getSharedPreferences("tokenData", 0);

            /**
             *       if accessControlType is fingerprint, and device does not support it then
             *       alert user & go back to home screen
             */
            if (Integer.parseInt(accessControlType) == 5 &&
                    ((!SuperActivity.IS_FINGERPRINT_DEVICE) && (!SuperActivity.IS_FINGERPRINT_DEVICE_6_0))) {

                showAlert(getString(R.string.device_biometric_required_title),
                        getString(R.string.device_biometric_required_msg),
                        getString(R.string.btn_continue),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelDialog();
                                goHomeActivity(false, null);
                            }
                        }, null, null);
                return;
            }


            for (String key : prefs.getAll().keySet()) {
                // key: n::SN::uidLower::gid::svc::Uid::type
                String[] keyFields = key.split("::");
                // Joins uid, gid and service name from the key, lower-cased. For example, key
                // "3::SN1::user1::G7::Svc::User1::2" gives "user1:g7:svc", which matches an
                // activation with UID "USER1", GID "g7" and service "SVC".
                String keyLowerCase = (keyFields[2] + ":" + keyFields[3] + ":" + keyFields[4]).toLowerCase();
                EzTokenApplication.printLog(">> checking " + keyLowerCase.equals(activationUID.toLowerCase()+":"+activationGID.toLowerCase()+":"+activationServiceName.toLowerCase()));
                EzTokenApplication.printLog(">> against " +activationUID.toLowerCase()+":"+activationGID.toLowerCase()+":"+activationServiceName.toLowerCase());

                // Only a case-insensitive match on all three fields counts as a duplicate. A
                // different service name for the same user and group is allowed.
                if (!keyLowerCase.equals(activationUID.toLowerCase() + ":" + activationGID.toLowerCase() + ":" + activationServiceName.toLowerCase()))
                    continue;

                showAlert(getString(R.string.error_title),
                        getString(R.string.alert_account_exits_msg),
                        getString(R.string.button_ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goHomeActivity(false, null);
                            }
                        }, null, null);
                // The loop keeps scanning, but this flag stops any activation after it ends.
                alreadyExists = true;
            }

            /**
             *       offline QR codes show the registration screen for user confirmation,
             *       online QR codes are activated on a worker thread
             */
            if (!alreadyExists) {
                if (activationQRTypeScanned == 1) {

                    // The serial number is generated on the device. activateOfflineToken then
                    // returns a signed registration code for the user to confirm; null means
                    // failure.
                    activationTSN = EzTokenSDK.generateSerialNumber();
                    String offlineSignedQRCode = TokenUtil.getInstance(ProcessingActivity.this).activateOfflineToken(activationTSN, transID, activationGID, activationUID, activationServiceName, Integer.parseInt(accessControlType));

                    if (offlineSignedQRCode == null) {
                        showAlert(getString(R.string.error_title), getString(R.string.activation_failed_msg), getString(R.string.button_ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        cancelDialog();
                                        goHomeActivity(false, null);
                                    }
                                }, null, null);

                    } else
                        showRegistrationScreen(offlineSignedQRCode);

                } else if (activationQRTypeScanned == 0) {

                    // The online QR processing runs on a fresh worker thread. postTokenActivation
                    // quits that thread when it finishes, whether it succeeded or not.
                    final WorkHandler workHandler = new WorkHandler();
                    final Runnable workRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String signedQRCodeToken = TokenUtil.getInstance(ProcessingActivity.this).processActivationQRCode(ProcessingActivity.this, qrCodeString);
                                postTokenActivation(workHandler, signedQRCodeToken);

                            } catch (Exception ex) {
                                EzTokenApplication.printLog(">> processActivationData exception " + ex.getMessage());
                                // The exception message is passed where the signed token would go.
                                // Unless it starts with "enc{", postTokenActivation shows the
                                // failure alert.
                                postTokenActivation(workHandler, ex.getMessage());
                            }
                        }
                    };

                    // start() must come before startTask, because getLooper on a thread that has
                    // not started returns no looper.
                    workHandler.start();
                    workHandler.startTask(workRunnable);
                }
            }

        } catch (EzException ex) {
            showAlert(getString(R.string.error_title),
                    getString(R.string.activation_failed_msg),
                    getString(R.string.button_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goHomeActivity(false, null);
                        }
                    }, null, null);
        }
    }

    /**
     * Runs on the worker thread. It stops the thread, then either reports failure on the UI thread
     * or POSTs the signed token to the gateway's actmp endpoint. The reply arrives through
     * didFinishLoadData while processingAction is still PROCESS_ACTIVATION.
     */
    private void postTokenActivation(final WorkHandler workHandler, final String finalSignedToken) {
        // quit stops the looper, but this runnable still runs to the end.
        workHandler.quit();

        // Only a token starting with "enc{" is sent. Null, or an exception message passed in its
        // place, leads to the alert.
        if (finalSignedToken == null || !finalSignedToken.startsWith("enc{")) {
            // The alert touches views, so it is posted to the UI thread from this worker.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(getString(R.string.error_title),
                        getString(R.string.activation_failed_msg),
                        getString(R.string.button_ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelDialog();
                                goHomeActivity(false, null);
                            }
                        }, null, null);
                }
            });

            return;
        }

        // If the QR carried no gateway, the one stored by AppDataManager is used. Copying it into
        // gatewayURL passes it on to the home or settings screen later.
        if (activationGatewayURL == null) activationGatewayURL = AppDataManager.getInstance(this).getGatewayURL();
        gatewayURL = activationGatewayURL;

        String gatewayEndPoint = gatewayURL + "/ezwsrest/rest/engine/softtk/m/actmp";

        new HttpPostUtil(this).execute(new String[]{gatewayEndPoint, finalSignedToken});
    }

    /**
     * Turns the actmp reply into saved accounts. One token is handled on the calling thread; more
     * than one is handled on a new worker thread. An exception thrown directly here, such as a bad
     * serial number in the reply, shows the failure alert with its message.
     */
    private void handleACTMPResponse(final String jsonData) {
        try {
            EzTokenApplication.printLog(">> activating " + numOfTokensInt +" token(s)...");

            if (numOfTokensInt == 1) {

                String sn = TokenUtil.getInstance(this).getActivationSN(jsonData);

                // Returns the account for the serial number as an encrypted string under the app's
                // keystore alias. This string is what gets saved.
                String ezToken = TokenUtil.getInstance(ProcessingActivity.this).getActivatedEzAccount(sn, getString(R.string.sdkKeystoreAlias));
                EzTokenApplication.printLog(">> handleACTMPResponse, getActivatedEzAccount returned [" + ezToken + "]");

                try {
                    EzAccount acct = EzTokenSDK.loadEncryptedEzTokenAccount(ezToken, getString(R.string.sdkKeystoreAlias));
                    // An account without a gateway is given the QR's gateway, or else the one the
                    // request went to. Loading, setting it current and exporting it again makes
                    // the saved string carry that gateway.
                    if (acct.getGatewayURL() == null || (acct.getGatewayURL() != null && acct.getGatewayURL().length() == 0))
                        acct.setGatewayURL(activationGatewayURL != null ? activationGatewayURL : gatewayURL);

                    EzTokenApplication.printLog(">> activated token account gateway "+ acct.getGatewayURL());

                    EzTokenSDK.setEzAccount(acct);
                    ezToken = EzTokenSDK.getEzTokenAccount(acct.getAccountSerialNumber(), getString(R.string.sdkKeystoreAlias));

                } catch (Exception saveEx) {
                    // On any failure here, ezToken keeps the string returned before this block, so
                    // the account is still saved, just without the gateway change.
                    EzTokenApplication.printLog(">> exception setting gateway for token " + saveEx.getMessage());
                }

                // A single token is saved with access control type 2.
                saveActivatedEzAccount(activationUID, activationGID, activationServiceName, sn, ezToken, 2);

                // beginPostTokenActivationSequence reads activationUID and activationGID, so they
                // are cleared only after it runs.
                beginPostTokenActivationSequence();
                activationGID = activationUID = null;
                
            } else {
                final WorkHandler workHandler = new WorkHandler();
                final Runnable workRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Expects at least numOfTokensInt serial numbers. A shorter array
                            // throws inside the loop, and the catch below reports it as a failed
                            // activation.
                            String sns[] = TokenUtil.getInstance(ProcessingActivity.this).getActivationSN(jsonData, numOfTokensInt);

                            for (int i = 0; i < numOfTokensInt; i++) {
                                String serialNum = sns[i];
                                String ezToken = TokenUtil.getInstance(ProcessingActivity.this).getActivatedEzAccount(serialNum, getString(R.string.sdkKeystoreAlias));
                                EzTokenApplication.printLog(">> handleACTMPResponse, getActivatedEzAccount returned [" + ezToken + "]");

                                // Gateways are filled in only when the QR carried none. Each
                                // account then gets gatewayURL, which postTokenActivation set to
                                // the gateway the request used.
                                if (activationGatewayURL == null || activationGatewayURL.length() == 0) {
                                    try {
                                        EzAccount acct = EzTokenSDK.loadEncryptedEzTokenAccount(ezToken, getString(R.string.sdkKeystoreAlias));

                                        if (acct.getGatewayURL() == null || (acct.getGatewayURL() != null && acct.getGatewayURL().length() == 0))
                                            acct.setGatewayURL(gatewayURL);

                                        EzTokenSDK.setEzAccount(acct);
                                        ezToken = EzTokenSDK.getEzTokenAccount(acct.getAccountSerialNumber(), getString(R.string.sdkKeystoreAlias));
                                        // Clears the SDK's current account after each export so
                                        // that the next serial number starts from none.
                                        EzTokenSDK.setEzAccount(null);

                                    } catch (Exception saveEx) {
                                        // keep the account data obtained so far
                                    }
                                }

                                // The first token is saved with access control type 1 and every
                                // later one with 0. For example, three tokens are saved as 1, 0,
                                // 0.
                                saveActivatedEzAccount(activationUID, activationGID, activationServiceName, serialNum, ezToken, ((i == 0) ? 1 : 0));
                            }

                            // Still on the worker thread. Tokens already saved stay saved if a
                            // later one throws, because the catch reports failure without removing
                            // them.
                            onTokenActivationCompleted(workHandler, null);
                            activationGID = activationUID = null;

                        } catch (Exception ex) {
                            onTokenActivationCompleted(workHandler, ex.getMessage());
                        }
                    }
                };

                workHandler.start();
                workHandler.startTask(workRunnable);
            }

        } catch (final Exception ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(getString(R.string.error_title),
                            getString(R.string.activation_failed_msg) + "\n" + ex.getMessage(),
                            getString(R.string.button_ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goHomeActivity(false, null);
                                }
                            }, null, null);
                }
            });
        }
    }

    /**
     * Stops the worker thread, then either continues to the post-activation screens (no message)
     * or shows the message in a failure alert on the UI thread.
     */
    private void onTokenActivationCompleted(final WorkHandler workHandler, final String exceptionMsg) {
        workHandler.quit();

        if (exceptionMsg == null) beginPostTokenActivationSequence();
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /**
                     *       show error alert, then home screen
                     */
                    showAlert(getString(R.string.error_title),
                            getString(R.string.activation_failed_msg) + "\n" + exceptionMsg,
                            getString(R.string.button_ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goHomeActivity(false, null);
                                }
                            }, null, null);
                }
            });
        }

    }

    /**
     * Success is rc 0 alone, which leads to the result screen. Any other rc is shown in an error
     * alert. Invalid JSON or a missing "rc" lands in the catch and shows the generic error.
     */
    private void handleTxAuthResponse(String authResult) {
        EzTokenApplication.printLog(">> tx signing received " + authResult);

        try {
            JSONObject jsonObj = new JSONObject(authResult);
            int jsonRetCode = jsonObj.getInt("rc");

            if (jsonRetCode == 0) goTxAuthResultScreen();
            else {
                /**
                 *       show error alert, then home screen
                 */
                showAlert(getString(R.string.error_title),
                        getString(R.string.alert_generic_error_code, jsonRetCode),
                        getString(R.string.button_ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goHomeActivity(false, null);
                            }
                        }, null, null);
            }
        } catch (Exception ex) {
            /**
             *       show error alert, then home screen
             */
            showAlert(getString(R.string.error_title),
                    getString(R.string.alert_generic_error),
                    getString(R.string.button_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goHomeActivity(false, null);
                        }
                    }, null, null);
        }
    }

    /**
     * The SDK activates the OATH token locally, with no gateway call. The account is exported
     * under the keystore alias, saved with access control type 1, and the user is sent home with
     * its service name. Outcomes are reported through the screens; the return value is false on
     * every path.
     */
    private boolean activateOAuthToken(String qrData) {
        try {
            EzAccount acct = EzTokenSDK.activateOATHToken(qrData);

            if (acct != null) {
                String newTSN = acct.getAccountSerialNumber();
                // Making the account current is what lets getEzTokenAccount export it. It is
                // cleared right after so no account stays current.
                EzTokenSDK.setEzAccount(acct);

                String ezToken = EzTokenSDK.getEzTokenAccount(acct.getAccountSerialNumber(), getString(R.string.sdkKeystoreAlias));
                EzTokenSDK.setEzAccount(null);
                saveActivatedEzAccount(acct.getUID(), acct.getServiceGID(), acct.getServiceName(), newTSN, ezToken, 1);

                goHomeActivity(true, acct.getServiceName());

            } else {
                /**
                 *       show error alert, then home screen
                 */
                showAlert(getString(R.string.error_title),
                        getString(R.string.activation_failed_msg),
                        getString(R.string.button_ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goHomeActivity(false, null);
                            }
                        }, null, null);
            }

        } catch (Exception ex) {
            showAlert(getString(R.string.error_title),
                    getString(R.string.activation_failed_msg) + "\n" + ex.getMessage(),
                    getString(R.string.button_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goHomeActivity(false, null);
                        }
                    }, null, null);
        }
        return false;
    }

    /**
     * Starts the home screen with the activation flag, the service name and the current
     * gatewayURL, then finishes this activity so back does not return to it.
     */
    private void goHomeActivity(boolean justFinishedActivation, String serviceName) {
        Intent more = new Intent(ProcessingActivity.this, HomeActivity.class);
        more.putExtra("justFinishedActivation", justFinishedActivation);
        more.putExtra("serviceName", serviceName);
        more.putExtra("showSplash", false);
        more.putExtra("pushRegistrationGateway", gatewayURL);

        startActivity(more);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Persists one account, then locks it with the app PIN if a PIN is already set, so every token
     * sits behind the same PIN.
     */
    private void saveActivatedEzAccount(String userID, String gid, String serviceName, String serialNum, String ezToken, int accessCtrlType) {
        SharedPreferences prefs = getSharedPreferences("tokenData", 0);
        // The new entry's number is the store's current entry count plus one. For example, two
        // saved tokens give 3.
        int num = prefs.getAll().size() + 1;

        String accountID = EzAccountManager.getInstance(ProcessingActivity.this).persistEzAccount(num, userID, gid, serviceName, serialNum, ezToken, accessCtrlType);

        /** Secure this token with existing pin, if set **/
        boolean isPinSet = AppDataManager.getInstance(ProcessingActivity.this).isPinSet();
        if (isPinSet) {
            EzTokenApplication.printLog(">> pin is set, so securing new token with it");
            EzTokenApplication.printLog(">> token secured with pin ? " + EzAccountManager.getInstance(ProcessingActivity.this).setPINForAccount(null, getSecuredPIN(), accountID, getString(R.string.sdkKeystoreAlias)));
        }
    }

    /**
     * Stores the activated uid, gid and access control type as defaults in "appSettings", then
     * picks the next screen from the type. Types 1 to 6 go to settings; anything else goes home.
     */
    private void beginPostTokenActivationSequence() {
        /**
         *       go to appropriate screen, depending on the accessControlType
         */
        int acc = Integer.parseInt(accessControlType);

        /** save to default uid **/
        SharedPreferences prefs = getSharedPreferences("appSettings", 0);
        // Each value is committed by its own apply call.
        prefs.edit().putString("uid", activationUID).apply();
        prefs.edit().putString("gid", activationGID).apply();

        /** save forced access control type to default prefs **/
        prefs.edit().putInt("accessCtrlForced", acc).apply();

        switch (acc) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Types 1 to 6 open settings with the type to set up. An offline activation (QR
                // type 1) passes no service name or gateway, so no online follow-up gets a
                // gateway.
                Intent intent1 = new Intent(ProcessingActivity.this, SettingsActivity.class);
                intent1.putExtra("setAccessControlType", acc);
                intent1.putExtra("justFinishedActivation", true);
                intent1.putExtra("serviceName", (activationQRTypeScanned == 1) ? null : activationServiceName);
                intent1.putExtra("gateway", (activationQRTypeScanned == 1) ? null : gatewayURL);
                intent1.putExtra("pushRegistrationGateway", (activationQRTypeScanned == 1) ? null : gatewayURL);

                startActivity(intent1);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;

            // Type 0 and unlisted types both go home. Offline activations pass no service name.
            case 0:
                if (activationQRTypeScanned == 1) {
                    EzTokenApplication.printLog(">> beginPostTokenActivationSequence:: detected offlineToken, not performing post activation online tasks");
                    goHomeActivity(true, null);

                } else
                    goHomeActivity(true, activationServiceName);
                break;

            default:
                if (activationQRTypeScanned == 1)
                    goHomeActivity(true, null);
                else
                    goHomeActivity(true, activationServiceName);
                break;
        }
    }



    /**
     * Builds the approval endpoint from the gateway and posts the signed authorization. With no
     * gateway it shows alert 34 and sends nothing.
     */
    private void processTxAuthData(String signedAuthQRData) {
        String endpoint = gatewayURL;

        if (endpoint == null) {
            showAlert(34, this);
            return;

        } else {
            // A trailing "/ezwsrest" is cut off so the suffix is not doubled. For example,
            // "gw/ezwsrest" becomes "gw", then "gw/ezwsrest/rest/engine/auth/tx/secapproval". The
            // cut is at the first "/ezwsrest" in the string.
            if (endpoint.endsWith("/ezwsrest"))
                endpoint = endpoint.substring(0, endpoint.indexOf("/ezwsrest"));
        }

        endpoint += "/ezwsrest/rest/engine/auth/tx/secapproval";

        // Set before the request, so the reply is routed to handleTxAuthResponse whether this
        // began as a login or a transaction.
        processingAction = PROCESS_AUTHORIZATION_TX;
        HttpPostUtil util = new HttpPostUtil(ProcessingActivity.this);
        util.setPostType(1);
        util.execute(new String[]{endpoint, signedAuthQRData});
    }

    /**
     * Shrinks the logo container to nothing about its centre over 300 ms. Once the animation ends,
     * it hides the screen and opens ResultActivity with the transaction status, with no transition
     * animation.
     */
    private void goTxAuthResultScreen() {
        final Intent intent1 = new Intent(this, ResultActivity.class);
        intent1.putExtra("authStatus", txStatus);

        ScaleAnimation scale = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(300);
        // Keeps the container at scale 0 after the animation, so it does not flash back before the
        // views are hidden.
        scale.setFillAfter(true);
        final FrameLayout imgContainer = (FrameLayout) findViewById(R.id.imgcontainer);

        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainFrameLayout.setVisibility(View.INVISIBLE);
                imgContainer.setVisibility(View.GONE);

                startActivity(intent1);
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Navigation happens only in the animation listener, so the result screen opens only if
        // the container exists and the animation runs.
        if (imgContainer != null) imgContainer.startAnimation(scale);
    }

    /**
     * Slides the processing layout out. The layout is swapped for the registration screen as that
     * slide starts, not when it ends.
     */
    private void showRegistrationScreen(final String regCode) {
        Animation slideLeftOut = AnimationUtils.loadAnimation(ProcessingActivity.this, R.anim.left_out);
        slideLeftOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                changeContentLayoutToRegConfirm(regCode);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ((LinearLayout) findViewById(R.id.rootView)).startAnimation(slideLeftOut);
    }

    /**
     * Replaces the layout with the registration confirmation screen, which shows the generated
     * serial number and signed registration code. OK asks to confirm registration (type 1); cancel
     * asks to cancel activation (type 2).
     */
    private void changeContentLayoutToRegConfirm(final String regCode) {
        Animation slideRightIn = AnimationUtils.loadAnimation(ProcessingActivity.this, R.anim.right_in);

        // Only on API 19 and below: after the slide-in ends, the status bar background gets a
        // bottom margin of twice its height. For example, a height of 24 gives a margin of 48.
        if (Build.VERSION.SDK_INT <= 19) {
            slideRightIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LinearLayout.LayoutParams sbBgParams = (LinearLayout.LayoutParams) findViewById(R.id.statusBarBackground).getLayoutParams();
                    sbBgParams.bottomMargin = sbBgParams.height * 2;
                    findViewById(R.id.statusBarBackground).setLayoutParams(sbBgParams);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // After this, ids refer to the new layout. Here rootView is a FrameLayout, where the
        // processing layout's rootView was a LinearLayout.
        setContentView(R.layout.regconfirm_layout);

        FrameLayout spContent = (FrameLayout) findViewById(R.id.rootView);
        spContent.setVisibility(View.VISIBLE);

        spContent.startAnimation(slideRightIn);
        // Lets the back key reach onBackPressed from now on.
        isShowingRegScreenContent = true;

        ((TextView) findViewById(R.id.confirm_header)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.confirm_txt)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.snLbl)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.snTxt)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.regLbl)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.regTxt)).setTypeface(mCodaTypeface);

        ((TextView) findViewById(R.id.snTxt)).setText(activationTSN);
        ((TextView) findViewById(R.id.regTxt)).setText(regCode);

        ((Button) findViewById(R.id.okBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegConfirmDialog(1);
            }
        });

        ((Button) findViewById(R.id.cancelBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegConfirmDialog(2);
            }
        });
    }

    /**
     * Shows a yes/no dialog that back and outside taps cannot dismiss. forType 1 confirms the
     * offline registration; any other value confirms cancelling and returns home.
     */
    private void showRegConfirmDialog(final int forType) {
        final Dialog dialog = new Dialog(this, R.style.MyDialogTheme);
        dialog.setCancelable(false);
        View dlogView = LayoutInflater.from(ProcessingActivity.this).inflate(R.layout.dlog_generic, null);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(dlogView);

        TextView tvTitle = (TextView) dlogView.findViewById(R.id.tvTitle);
        TextView tvMsg = (TextView) dlogView.findViewById(R.id.tvMessage);
        Button btnPositive = (Button) dlogView.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) dlogView.findViewById(R.id.btnNegative);

        tvTitle.setTypeface(mCodaTypeface);
        tvMsg.setTypeface(mCodaTypeface);
        btnPositive.setTypeface(mCodaTypeface);
        btnNegative.setTypeface(mCodaTypeface);

        tvTitle.setText(forType == 1 ? R.string.alert_confirm_self_service_title : R.string.alert_confirm_cancel_activation_title);
        tvMsg.setText(forType == 1 ? R.string.alert_confirm_self_service_msg : R.string.alert_confirm_cancel_activation_msg);

        tvMsg.setGravity(Gravity.CENTER);

        btnNegative.setText(R.string.btn_no);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No closes the dialog and leaves the registration screen showing.
                dialog.cancel();
            }
        });

        btnPositive.setText(R.string.btn_yes);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) dialog.cancel();
                // Cancelling returns home with an empty service name and the not-just-activated
                // flag.
                if (forType == 1) addOfflineActivatedToken();
                else goHomeActivity(false, "");
            }
        });

        dialog.show();
    }

    /**
     * Shows the saving panel if the layout has one, then saves the offline token under the serial
     * number made in processActivationData, with access control type 2. It then runs the same
     * post-activation navigation as online activation. Any failure shows the alert and returns
     * home.
     */
    private void addOfflineActivatedToken() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.savingDialog);
        if (layout != null) layout.setVisibility(View.VISIBLE);

        try {
            String ezToken = EzTokenSDK.getEzTokenAccount(activationTSN, getString(R.string.sdkKeystoreAlias));
            saveActivatedEzAccount(activationUID, activationGID, activationServiceName, activationTSN, ezToken, 2);
            beginPostTokenActivationSequence();

        } catch (Exception ex) {
            showAlert(getString(R.string.error_title),
                    getString(R.string.activation_failed_msg),
                    getString(R.string.button_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                            goHomeActivity(false, null);
                        }
                    }, null, null);
        }
    }

    /**
     * A single-use background thread. start() must come before startTask, and whoever finishes the
     * task calls quit. Each activation path creates its own instance.
     */
    private static class WorkHandler extends HandlerThread {
        private Handler mHandler;

        WorkHandler() {
            super("WorkHandler");
        }

        void startTask(final Runnable runnable) {
            // getLooper waits until the started thread has a looper. On a thread that was never
            // started it returns null, and creating the Handler would then fail.
            Looper looper = this.getLooper();
            EzTokenApplication.printLog(">> ActivateTokenHandlerThread startTask looper null ? "+(looper == null));

            mHandler = new Handler(looper);
            mHandler.post(runnable);
        }
    }
}
