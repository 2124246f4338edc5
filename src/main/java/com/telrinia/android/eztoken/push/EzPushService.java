/*
 * Handles a push that asks the user to approve or reject a transaction. onStartCommand reads the
 * message from the start intent. parsePushMessge pulls out the transaction identifiers and loads
 * the matching token account. If the token's and the app's biometric hashes disagree, it first
 * posts a register or delete request. Server replies arrive in didFinishLoadData, which routes
 * them by post type: 0 carries the transaction details, 2 or 3 close the biometric step and lead
 * on to the pull, and 1 is the server's answer to the decision. launchMainApp then either posts a
 * notification with approve and reject actions or opens the details screen over the home screen.
 * Every step reads and writes the same instance fields, so the order of these calls decides what
 * each one sees.
 */
package com.telrinia.android.eztoken.push;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.TransactionDetailsActivity;
import com.telrinia.android.eztoken.handlers.TransactionDataHandler;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.manager.EzAccountManager;
import com.telrinia.android.eztoken.utils.HttpPostUtil;
import com.telrinia.android.eztoken.utils.KeystoreUtil;
import com.telrinia.android.eztoken.utils.RASPUtil;
import com.telrinia.android.eztoken.utils.TokenUtil;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.exception.EzException;
import com.icicibank.icicidigitaltoken.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a started service that also accepts binds, and receives its HTTP results through the
 * HttpPostUtil.Callback methods at the end of the class.
 */
public class EzPushService extends Service implements HttpPostUtil.Callback {

    /**
     * Holds the raw push text for the current start; showNotificationAlert also reads it when it
     * builds a details intent.
     */
    private String pushMessage;

    /**
     * Security type of the pulled transaction, set in prepTxDetails; any value other than 0 forces
     * the user through the app before a decision is sent.
     */
    private int txAuthType;

    /**
     * Token account loaded for the transaction in parsePushMessge.
     */
    private EzAccount account;

    /**
     * Server base URL; it is the account's gateway URL, or the app-wide one when the account has
     * none. Every request URL is built from it.
     */
    private String gateway;

    /**
     * Transaction reference taken from the push; parsePushMessge stops unless it is non-empty.
     */
    private String txRef;

    private String txUid;

    private String txSn;

    private String[] txSnos;

    /**
     * Raw body of the pull-details reply; signTx forwards it to launchMainApp when the user must
     * authenticate in the app.
     */
    private String txDetailsResponse;

    /**
     * When true, signTx sends an empty biometric hash with the signed decision.
     */
    private boolean isOfflineToken;

    /**
     * Parsed transaction details from prepTxDetails, passed into the signed approve/reject
     * payload.
     */
    private ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> transactionDetails;

    private NotificationManager mNotificationManager;

    /**
     * Decision of the last action button: 1 approves and 2 rejects. Case 0 of
     * showNotificationAlert reads it to word the result.
     */
    private int authAction;

    // Notification unique ID
    public static final int PUSH_NOTIFICATION_ID =
            (int) System.currentTimeMillis();

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service.
     */
    private ActionsReceiver actionsReceiver;

    private String txGid;

    /**
     * Channel ID read from resources on each start; Android O and later need it both on the
     * builder and when the channel is created.
     */
    private String notificationChannel;

    private boolean notificationActionPressed;

    /**
     * One-time value placed in both action broadcasts and checked by ActionsReceiver. Each new
     * prompt gets a fresh UUID, so buttons from an older prompt no longer match.
     */
    private String notificationActionToken;

    private static final String EXTRA_ACTION_TOKEN = "com.telrinia.eztoken.push.ACTION_TOKEN";

    private static final int APRROVE_MSG = 1;
    private static final int REJECT_MSG = 2;


    /**
     * Handed to every bind through onBind.
     */
    private final IBinder EzpushServiceBinder = new LocalBinder<EzPushService>(this);

    /**
     * Turns a tap on a notification button into a decision. Only a broadcast that carries the
     * current action token is acted on.
     */
    class ActionsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String token = intent.getStringExtra(EXTRA_ACTION_TOKEN);
            // A missing or stale token ends the call here, before any state changes.
            if (notificationActionToken == null || !notificationActionToken.equals(token)) {
                return;
            }
            // Clearing the token before signing means a second delivery of the same broadcast
            // fails the check above, so a decision is sent at most once per prompt.
            notificationActionToken = null;
            notificationActionPressed = true;
            String action = intent.getAction();
            // Action names are compared ignoring case; approve maps to 1 and reject to 2, the same
            // status values signTx sends.
            if (action != null && action.equalsIgnoreCase("com.telrinia.eztoken.push.ACCEPT_ACTION")) {

                authButtonPressed(1);
            } else if (action != null && action.equalsIgnoreCase("com.telrinia.eztoken.push.REJECT_ACTION")) {
                authButtonPressed(2);
            }
        }
    }

    /**
     * Lets a bound client reach this service instance.
     */
    class LocalBinder<S> extends Binder {
        private String TAG = "LocalBinder";
        /**
         * A weak reference, so the binder does not keep the service object reachable; getService
         * returns null once the object has been collected.
         */
        private WeakReference<S> mService;

        public LocalBinder(S service) {
            mService = new WeakReference<>(service);
        }

        public S getService() {
            return mService.get();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The device environment check runs before anything else. A failure throws out of
        // onStartCommand, so no push data is processed.
        if (!RASPUtil.getInstance(this).isDeviceEnviromentSecure(this)) {

            throw new RuntimeException("The application has detected an unsecured device environment and will be closed.");
        }

        notificationChannel = getString(R.string.notification_channel);
        // Resets the button flag on each new start.
        notificationActionPressed = false;
        // App settings are loaded before parsing, because the biometric, PIN and gateway lookups
        // below read them.
        AppDataManager.getInstance(this).loadAppData();
        Bundle datBundle;

        if (intent != null) {

            datBundle = intent.getBundleExtra("com.telrinia.eztoken.pushdata");
            if (datBundle != null) {

                // The value under "pushMessage" is only logged. The "message" value read next
                // replaces it, and that is the text processed.
                pushMessage = datBundle.getString("pushMessage");
                EzTokenApplication.printLog(">> received push message " + pushMessage);
                pushMessage = datBundle.getString("message");
                EzTokenApplication.printLog(">> got push message " + pushMessage);
                // Strips the extras from the intent after they are read.
                intent.replaceExtras((Bundle) null);
            } else {

                // stopSelf only requests a stop, so the start returns here without processing
                // any earlier message still held in the field.
                launchMainApp(null);
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            // The fields filled above feed processPushMessage, which branches on whether any
            // message text arrived.
            processPushMessage();
        } else {
            // With no intent, the UI path runs with no data. stopSelf then ends the service, and
            // START_NOT_STICKY keeps the system from restarting it.
            launchMainApp(null);
            stopSelf();
        }
        return Service.START_NOT_STICKY;
    }

    private void processPushMessage() {

        // Empty text skips parsing and goes straight to the UI path with no data.
        if (pushMessage == null || pushMessage.length() <= 0) {

            launchMainApp(null);
        } else {
            parsePushMessge(pushMessage);
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Registering the receiver at creation means button broadcasts reach any start that
        // follows.
        createNotficationActionReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionsReceiver != null){
            unregisterReceiver(actionsReceiver);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return EzpushServiceBinder;
    }

    /**
     * Creates the Notification action receivers
     */
    private void createNotficationActionReceivers() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telrinia.eztoken.push.ACCEPT_ACTION");
        filter.addAction("com.telrinia.eztoken.push.REJECT_ACTION");
        actionsReceiver = new ActionsReceiver();
        registerReceiver(actionsReceiver, filter, null, null);
    }

    /**
     * Records the decision for the result notification, then hands it to signTx.
     */
    private void authButtonPressed(int authType) {

        authAction = authType;
        signTx(authType);
    }

    /**
     * Depending on the state of the application, either launches the Main activity or displays an
     * Android Notification
     * if this is a Approve / Reject push notification, then depending on the app's state applies
     * biometric security
     * tries to process the transaction
     */
    private void launchMainApp(String pushData) {
        EzTokenApplication.printLog(">> launchMainApp enters...");
        // Cancels every notification this app shows before posting a new one or opening a screen.
        mNotificationManager = (NotificationManager) getSystemService(
                Service.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        KeyguardManager myKM = (KeyguardManager) this.getSystemService(
                Context.KEYGUARD_SERVICE);
        //if phone is locked or if activity manager has null activity then push notification.
        if ((myKM != null && myKM.inKeyguardRestrictedInputMode())
                || EzTokenApplication.currentActivity == null) {

            //app in background so display push notification
            EzTokenApplication.printLog(">> app in background.. showing notification...");

            EzAccountManager manager = EzAccountManager.getInstance(getApplicationContext());
            try {
                // The serial-number list narrows the account lookup when the push carried one.
                String tokenStr = (txSnos == null) ? manager.fetchEzAccount(txUid, txGid) :
                        manager.fetchEzAccount(txUid, txGid, txSnos);

                if (tokenStr == null) {
                    showNotificationAlert(8, 0, 0);
                    return;
                }
                // The lookup returns fields joined by "::" and the first is the serial number,
                // e.g. "S1::rest" gives txSn "S1".
                String[] tokens = tokenStr.split("::");
                txSn = tokens[0];
                EzTokenApplication.printLog(">> extracted txSn as " + txSn);
            } catch (Exception e) {

                // Any lookup failure gives the same "cannot pull transaction" alert as a missing
                // token, and the prompt is not built.
                showNotificationAlert(8, 0, 0);
                return;
            }

            // The prompt's data is written to preferences so it can be read after the notification
            // is tapped.
            saveTxDetailsToPrefs(pushData);
            RemoteViews contentView = new RemoteViews(this.getPackageName(),
                    R.layout.notification_layout);

            // A new token per prompt ties these two broadcasts to this notification only.
            notificationActionToken = UUID.randomUUID().toString();
            Intent uninstallIntent = new Intent();
            uninstallIntent.setAction("com.telrinia.eztoken.push.ACCEPT_ACTION");
            uninstallIntent.setPackage(getPackageName());
            uninstallIntent.putExtra(EXTRA_ACTION_TOKEN, notificationActionToken);
            uninstallIntent.setFlags(0);
            // Both broadcasts use request code 0 but different actions, so Android keeps them as
            // separate pending intents. FLAG_UPDATE_CURRENT puts the new token into any existing
            // one.
            PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(this, 0, uninstallIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            Intent launchIntent = new Intent();
            launchIntent.setAction("com.telrinia.eztoken.push.REJECT_ACTION");
            launchIntent.setPackage(getPackageName());
            launchIntent.putExtra(EXTRA_ACTION_TOKEN, notificationActionToken);
            launchIntent.setFlags(0);
            PendingIntent denyPendingIntent = PendingIntent.getBroadcast(this, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            Intent resultIntent = new Intent(this, TransactionDetailsActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle transferBundle = new Bundle();
            transferBundle.putString("com.parse.Data", pushData);
            transferBundle.putString("gatewayUrl", gateway);
            transferBundle.putString("txSno", txSn);
            transferBundle.putStringArray("txSnos", txSnos);
            resultIntent.putExtras(transferBundle);
            // Tapping the notification body opens the details screen with the same transaction
            // data the buttons carry.
            PendingIntent resultPendingIntent = PendingIntent
                    .getActivity(this, 100, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            contentView.setOnClickPendingIntent(R.id.notificationContent, resultPendingIntent);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ezm_96)
                            .setAutoCancel(false)
                            .setOngoing(false)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setContentText(getString(R.string.notification_msg));
            mBuilder.setContentIntent(resultPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                mBuilder.setChannelId(notificationChannel);
            }

            // When the app has PIN, fingerprint or biometric protection, or the transaction needs
            // extra auth, the broadcast actions are replaced. Each button then opens the details
            // screen with the chosen decision, so the user authenticates before anything is
            // signed.
            AppDataManager appDataManager = AppDataManager.getInstance(this);
            //configure the approve & reject buttons appropriately
            if (appDataManager.isFingerScannerEnabled() || appDataManager.isBioAuthEnabled()
                    || appDataManager.isPinEnabled() || txAuthType != 0) {

                EzTokenApplication.printLog(">> security is enabled, will launch app on tap...");
                Bundle approveBundle = new Bundle();
                Bundle rejectBundle = new Bundle();
                approveBundle.putString("com.parse.Data", pushData);
                rejectBundle.putString("com.parse.Data", pushData);

                // Causes to start the details screen on tap.
                Intent allowIntent = new Intent(this, TransactionDetailsActivity.class);
                allowIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // auth_action_type 1 or 2 tells the details screen which decision was
                // pre-selected; it matches the status passed to signTx.
                approveBundle.putInt("auth_action_type", 1);
                approveBundle.putString("gatewayUrl", gateway);
                approveBundle.putString("txSno", txSn);
                approveBundle.putStringArray("txSnos", txSnos);
                allowIntent.putExtras(approveBundle);
                // Request codes 101 and 102 keep the approve and reject activity intents apart,
                // since both target the same activity.
                acceptPendingIntent = PendingIntent.getActivity(this,
                        101, allowIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                Intent denyIntent = new Intent(this, TransactionDetailsActivity.class);
                denyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rejectBundle.putInt("auth_action_type", 2);
                rejectBundle.putString("gatewayUrl", gateway);
                rejectBundle.putString("txSno", txSn);
                rejectBundle.putStringArray("txSnos", txSnos);
                denyIntent.putExtras(rejectBundle);
                denyPendingIntent = PendingIntent
                        .getActivity(this, 102, denyIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            }
            mBuilder.addAction(R.drawable.tick_accept, getString(R.string.tx_status_allow),
                    acceptPendingIntent);
            mBuilder.addAction(R.drawable.tick_deny, getString(R.string.tx_status_deny),
                    denyPendingIntent);

            Notification notification = mBuilder.build();
            // Creating a channel that already exists just updates it, so calling this on every
            // prompt is harmless; it must exist before notify on Android O and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel channel = new NotificationChannel(
                        notificationChannel,
                        "EzToken",
                        NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }

            mNotificationManager.notify(PUSH_NOTIFICATION_ID, notification);
        } else if (EzTokenApplication.currentActivity != null) {
            //there is something in the activity manager so it means the app is in foreground..
            //we can't immediately piggy-back to a new activity...  have to launch after HomeActivity.
            clearPushDataPrefs();

            // Opens the details screen only from the home screen. From any other screen nothing is
            // shown, and the service is not stopped here.
            if (EzTokenApplication.currentActivity.getName().equals(HomeActivity.class.getName())) {

                Intent newIntent = new Intent(this, TransactionDetailsActivity.class);
                newIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle extras = new Bundle();
                extras.putString("com.parse.Data", pushData);
                // isFromService marks this launch as coming from the service rather than from a
                // notification tap.
                extras.putBoolean("isFromService", true);
                extras.putString("gatewayUrl", gateway);
                extras.putStringArray("txSnos", txSnos);
                extras.putString("txSno", txSn);
                newIntent.putExtras(extras);

                // Uses a right-to-left slide animation for the transition.
                startActivity(newIntent, ActivityOptions
                        .makeCustomAnimation(this, R.anim.right_in, R.anim.left_out).toBundle());
                // The service's work ends once the screen takes over the transaction.
                stopSelf();
            }
        }
    }

    /**
     * Attempts to parse the push message to extract the txUid, txGid, txSnos.
     * If the push message does not parse as expected, then
     * {@link #launchMainApp(String)} called to handle the error case
     */
    private void parsePushMessge(String message) {
        EzTokenApplication.printLog(">> parsePushMessge " + message);

        try {
            //extract the transaction identifiers from the push message
            txUid = TransactionDataHandler.getTxUid(message);
            EzTokenApplication.printLog(">> txUid " + txUid);
            // txUid, txRef and txGid are each required. A missing or empty one sends the UI path
            // no data and stops the service.
            if (txUid == null || txUid.length() == 0) {
                launchMainApp(null);
                stopSelf();
                return;
            }
            txRef = TransactionDataHandler.getTxRef(message);
            EzTokenApplication.printLog(">> txRef " + txRef);
            if (txRef == null || txRef.length() == 0) {
                launchMainApp(null);
                stopSelf();
                return;
            }
            txGid = TransactionDataHandler.getTxGid(message);
            EzTokenApplication.printLog(">> txGid " + txGid);
            if (txGid == null || txGid.length() == 0) {
                launchMainApp(null);
                stopSelf();
                return;
            }
            // The serial-number list is optional; any failure reading it counts as absent, and the
            // lookups then use only txUid and txGid.
            try {
                txSnos = TransactionDataHandler.getTxSnos(message);
            } catch (Exception e) {
                txSnos = null;
            }

            EzTokenApplication.printLog(">> txSnos valid ? " +
                    (txSnos == null ? "false" : txSnos.length));

            EzAccountManager manager = EzAccountManager.getInstance(getApplicationContext());
            String tokenStr = (txSnos == null) ? manager.fetchEzAccount(txUid, txGid)
                    : manager.fetchEzAccount(txUid, txGid, txSnos);
            // Turns the stored account string into an account object using the app's keystore
            // alias. A null result means no token on this device matches the push.
            account = TokenUtil.getInstance(this)
                    .loadEzAccount(tokenStr, getString(R.string.sdkKeystoreAlias));
            EzTokenApplication.printLog(">> parsePushMessge loaded ezAccount ? " + account);
            if (account == null) {

                //token not found, so no point in processing push message
                launchMainApp(message);
                stopSelf();
                return;
            }

            isOfflineToken = account.isOfflineToken();
            //obtain the serialnumber of the token..
            txSn = account.getAccountSerialNumber();

            EzTokenApplication.printLog(">> obtained token txSn as ? " + txSn);
            //obtain the gatewayURL of the corresponding token
            gateway = null;

            // Each token may name its own server, with the app-wide gateway as the fallback.
            gateway = account.getGatewayURL();
            if (gateway == null || gateway.length() == 0) {
                //gateway defaulted to main URL
                EzTokenApplication.printLog(
                        ">>> parsePushMessge token gatewayurl [" + gateway + "]");
                gateway = AppDataManager.getInstance(getApplicationContext()).getGatewayURL();
            }
            EzTokenApplication.printLog(">> parsePushMessge all good so far..");

            String tokenBioHash = account.getTokenBioHash();
            String appBioHash = AppDataManager.getInstance(this).getUserBioHash();
            //if the hash values are not same, then must perform either the register or delete hash values operation with the server
            //can perform a quick check to see if there is token biohash value, and app biohash value
            //if tokenBioHash exists, and if appBioHash does not exist then the operation is "N"
            //if tokenBioHash does not exists, and if appBioHash exists, then the operation is "FV"
            //otherwise, both or neither exist, so can proceed with pull transaction operation
            String operation = null;
            // Of the four combinations, two lead straight to the pull: both hashes present, or
            // neither. The other two fall through with an operation set.
            if (tokenBioHash != null && tokenBioHash.length() > 0) {
                if (appBioHash == null || appBioHash.length() == 0) {

                    operation = "N";
                    EzTokenApplication.printLog(
                            ">> tokenBioHash found but no app biohash found, so will send delete " +
                                    "hash request to server...");
                } else {

                    EzTokenApplication.printLog(
                            ">> token bio hash found and app biohash found so call pullTx");
                    makePullTxrequest();
                    return;
                }
            } else {
                Log.d("EzToken", ">> no token biohash found...");
                if (appBioHash != null && appBioHash.length() > 0) {
                    operation = "FV";
                    EzTokenApplication.printLog(
                            ">> no token biohash found but app biohash found, so will send " +
                                    "register hash request to server...");

                } else {

                    EzTokenApplication.printLog(">> no token biohash found and no app biohash " +
                            "found, so will pullTx...");
                    makePullTxrequest();
                    return;
                }
            }
            //given the operation, will need to call the SDK to pass the required data to perform the operation
            String authHashUrl;
            // The base URL loses a trailing "/ezwsrest" before the fixed path is added, so
            // "base/ezwsrest" and "base" both give "base/ezwsrest/rest/...". Without the suffix
            // the whole gateway is used as the base.
            boolean isURLformattedProperly = gateway.endsWith("/ezwsrest");

            if (isURLformattedProperly) {

                authHashUrl =
                        gateway.substring(0, gateway.indexOf("/ezwsrest"));
            } else {
                authHashUrl = gateway;
            }
            authHashUrl += "/ezwsrest/rest/engine/softtk/m/secsavetkbinddata";

            // The operation covers every token saved for this gateway, not just the one in the
            // push.
            String[] snos = EzAccountManager.getInstance(this)
                    .fetchSavedTokensSNsForURL(gateway, getString(R.string.sdkKeystoreAlias))
                    .toArray(new String[]{});
            // The biometric SDK is initialised on first use only.
            if (!EzBioSDK.isSDKInitialized()) {
                EzBioSDK.init(this);
            }
            //do not pass any biometric hash value if the operation is N
            String bioHashOp =
                    EzBioSDK.getBiometricDataPayload(getString(R.string.app_name),
                            AppDataManager
                                    .getInstance(this)
                                    .getPushID(), snos, operation, operation.equals("N") ? ""
                                    : appBioHash).replace("\n","");

            HttpPostUtil postUtil = new HttpPostUtil(this);
            // Post type 3 marks a delete ("N") and 2 a register ("FV"). didFinishLoadData passes
            // the type to handleBioHashOpResponse, which hands it to the account update.
            postUtil.setPostType(operation.equals("N") ? 3 : 2);
            postUtil.execute(authHashUrl, bioHashOp);
        } catch (EzException ezEx) {
            launchMainApp(null);
            stopSelf();
        } catch (JSONException jsonEx) {
            launchMainApp(message);
            stopSelf();
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
            launchMainApp(null);
            stopSelf();

        } catch (Exception e) {

            launchMainApp(message);
            e.printStackTrace();
        }
    }

    /**
     * Requests the full transaction details. The reply comes back with post type 0 and goes on to
     * prepTxDetails.
     */
    private void makePullTxrequest() {
        EzTokenApplication.printLog(">> makePullTxrequest " + gateway);
        String url;
        boolean isURLformattedProperly = gateway.endsWith("/ezwsrest");

        if (isURLformattedProperly) {

            url =
                    gateway.substring(0, gateway.indexOf("/ezwsrest"));
        } else {
            url = gateway;
        }

        url += "/ezwsrest/rest/engine/auth/tx/secpulldetail";

        // The stored PIN goes into the payload only when one is set; otherwise null is passed.
        String pin = AppDataManager.getInstance(this).isPinSet()
                ? KeystoreUtil.getInstance(this).getSecuredPIN(this) : null;
        String postData;
        try {
            postData =
                    TokenUtil.getInstance(this)
                            .getPullTxPayload(this, txUid, txGid, txSnos, txRef, pin,
                                    getString(R.string.sdkKeystoreAlias));
            EzTokenApplication.printLog(">> got pullTxPayload " + postData);
            HttpPostUtil httpPostUtil = new HttpPostUtil(this);
            // Post type 0 routes the reply to prepTxDetails.
            httpPostUtil.setPostType(0);

            // The request runs asynchronously, so this method returns before the reply arrives.
            httpPostUtil.execute(url, postData);
        }catch (Exception e){

            launchMainApp(null);
            stopSelf();
        }
    }

    /**
     * Sends the approve (1) or reject (2) decision, unless app or transaction security requires
     * the user to confirm in the app first.
     */
    private void signTx(int status) {

        mNotificationManager =
                (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
        AppDataManager appDataManager = AppDataManager.getInstance(this);
        //check app state to determine if we can approve/reject transaction or not.
        if (txAuthType != 0
                || (appDataManager.isFingerScannerEnabled()
                || appDataManager.isPinEnabled()
                || appDataManager.isBioAuthEnabled())) {

            //security is enabled, so launch the app and prompt login.
            launchMainApp(txDetailsResponse);
        } else {

            String pin = AppDataManager.getInstance(this).isPinSet()
                    ? KeystoreUtil.getInstance(this).getSecuredPIN(this) : null;
            // Offline tokens send an empty biometric hash; online ones send the app's current
            // hash.
            String bioHashValue =
                    isOfflineToken ? "" :
                            AppDataManager.getInstance(this).getUserBioHash();
            try {
                // Signs with the transaction details parsed in prepTxDetails, so the pull must
                // finish before a decision can be signed.
                String signedTxPayload = TokenUtil.getInstance(this)
                        .getSignTxDataPayload(this, txUid, txGid, txSn, txRef, pin,
                                getString(R.string.sdkKeystoreAlias), transactionDetails,
                                bioHashValue, status);
                String url;
                boolean isURLformattedProperly = gateway.endsWith("/ezwsrest");

                if (isURLformattedProperly) {

                    url = gateway.substring(0, gateway.indexOf("/ezwsrest"));
                } else {
                    url = gateway;
                }

                url += "/ezwsrest/rest/engine/auth/tx/secapproval";
                HttpPostUtil httpPostUtil = new HttpPostUtil(this);
                // Post type 1 routes the server's reply to handleSignTxResponse.
                httpPostUtil.setPostType(1);

                httpPostUtil.execute(url, signedTxPayload);
            }
            catch (Exception e){

                launchMainApp(null);
                stopSelf();
            }
        }
    }

    /**
     * Saves all the information needed to process the transaction into Android's SharedPreferences.
     */
    private void saveTxDetailsToPrefs(String txDetails) {

        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        SharedPreferences prefs = getSharedPreferences("pushDataPrefs", 0);
        // Each apply writes asynchronously; the four values are saved separately, not in one
        // transaction.
        prefs.edit().putString("txDetails", txDetails).apply();
        prefs.edit().putString("gatewayUrl", gateway).apply();
        prefs.edit().putString("txSno", txSn).apply();
        long currentTime = System.currentTimeMillis();
        // The save time is stored with the data so the stored transaction's age can be checked
        // later.
        prefs.edit().putLong("txTimeStamp", currentTime).apply();
    }

    private void clearPushDataPrefs() {

        SharedPreferences prefs = getSharedPreferences("pushDataPrefs", 0);
        // commit writes synchronously, so the prompt data is gone from disk before the method
        // returns.
        prefs.edit().clear().commit();
    }

    @Override
    public void didFinishLoadData(String result, int connID, int postType) {

        EzTokenApplication.printLog(">> didFinishLoadData " + result);
        // A timeout reply ends here, with no alert and no stopSelf.
        if (result.startsWith("socket timeout")) {

            //handle socket timeout..
            return;
        } else {

            //socket not timed out... process it further.
            if (postType == 0) {

                //txDetails response
                txDetailsResponse = result;
                prepTxDetails();
                return;
            } else if (postType == 1) {
                //approve/reject response
                handleSignTxResponse(result);
            } else if (postType == 2 ||
                    postType == 3) {
                //biometric op response
                handleBioHashOpResponse(result, postType);
                return;
            }
        }
    }

    /**
     * Handles the response from the approve/reject call
     */
    private void handleSignTxResponse(final String result) {

        EzTokenApplication.printLog(">> handleSignTxResponse " + result);
        // The stored prompt data is cleared first, whatever the outcome.
        clearPushDataPrefs();
        try {

            JSONObject jObj = new JSONObject(result);
            String result1 = jObj.getString("rc");

            //only need to examine the result that the server sent us to determine what to do next
            if (result1 != null && result1.length() > 0) {
                //a negative status is a server error
                int status = Integer.parseInt(result1);
                if (status < 0) {

                    showNotificationAlert(5,
                            status, status);
                    stopSelf();
                } else {

                    // Case 0 words the alert from the authAction field, set when the button was
                    // pressed.
                    showNotificationAlert(0,
                            status, authAction);
                    stopSelf();
                }
            } else {

                showNotificationAlert(6, 0, Integer.MIN_VALUE);
                stopSelf();
            }
        } catch (Exception e) {

            // Covers bad JSON, a missing "rc" key and a code that does not parse as a number.
            showNotificationAlert(6, 0, Integer.MIN_VALUE);
            stopSelf();
        }
    }

    /**
     * Handles the response from the biometric hashvalue register/delete operation
     */
    private void handleBioHashOpResponse(String result, int postType) {
        try {

            int returnCode = new JSONObject(result).getInt("returnCode");
            //only need to examine the result that the server sent us to determine what to do next
            if (returnCode == 0) {

                //biometric hash operation was successful...
                //update the biometric hash of the accounts
                EzAccountManager manager = EzAccountManager.getInstance(this);
                // The accounts are updated to the app's current biometric hash, and the post type
                // tells the update whether it was a register or a delete.
                manager.updateBioHashValueforEzAccounts(
                        gateway, AppDataManager.getInstance(this).getUserBioHash(), postType, getString(R.string.sdkKeystoreAlias));

                //pull the transaction
                makePullTxrequest();
            } else {

                showNotificationAlert(8, 0, 0);
                stopSelf();
            }
        } catch (Exception e) {

            // A parse or update failure opens the UI path with no data but does not stop the
            // service.
            launchMainApp(null);
        }
    }

    /**
     * Called once the pull transaction operation is complete.
     */
    private void prepTxDetails() {

        // On the home screen the raw reply goes straight to the details screen, which parses it
        // itself; txAuthType and transactionDetails keep their earlier values.
        if (EzTokenApplication.currentActivity != null &&
                EzTokenApplication.currentActivity.getName()
                        .equals(HomeActivity.class.getName())) {

            //app in foreground and home activity is currently running...
            //launch the details screen on top..
            launchMainApp(txDetailsResponse);
            return;
        }

        try {
            //parse the transaction details
            transactionDetails =
                    TransactionDataHandler.getTransactionDetails(txDetailsResponse);

            EzTokenApplication.printLog(">> transactionDetails... ");
            EzTokenApplication.printLog("" + transactionDetails);
            // txAuthType must be set before launchMainApp, which reads it when choosing between
            // broadcast and activity buttons.
            txAuthType = TransactionDataHandler.getTransactionAuthSecurityType(txDetailsResponse);
            EzTokenApplication.printLog(">> txSecType " + txAuthType);
            launchMainApp(txDetailsResponse);
        } catch (Exception e) {
            // A reply that cannot be parsed opens the UI path with no data and stops the service.
            launchMainApp(null);
            stopSelf();
        }
    }

    /**
     * Displays an appropriate Android Notification alert based on the outcome of the approve/reject
     * operation
     */
    private void showNotificationAlert(int msgCase, int status, int authType) {

        mNotificationManager =
                (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(true);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setPriority(Notification.PRIORITY_MAX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            builder.setChannelId(notificationChannel);
        }
        String msg = "";
        boolean detailsClicked = false;
        switch (msgCase) {

            case 0:

                msg = getString(R.string.tx_status_msg,
                        authAction == 1 ? getString(R.string.tx_status_allow) :
                                getString(R.string.tx_status_deny));
                builder.setContentText(msg);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setPriority(Notification.PRIORITY_MAX);
                break;
            case 5:
                //server error
                msg = getString(R.string.alert_server_error_title, -status);
                builder.setContentText(msg);
                builder.setDefaults(Notification.DEFAULT_ALL);
                break;
            case 7:
                //http error
                msg = getString(R.string.alert_http_error_title, status);
                builder.setContentText(msg);
                builder.setDefaults(Notification.DEFAULT_ALL);
                break;
            case 8:

                msg = getString(R.string.alert_cannot_pull_tx_msg);
                builder.setContentText(msg);
                builder.setDefaults(Notification.DEFAULT_ALL);
                break;
            case 6:
                //connection error
                msg = getString(R.string.alert_connection_error_msg);
                builder.setContentText(msg);
                builder.setDefaults(Notification.DEFAULT_ALL);
                break;
            default:
                // Any other case shows no text; tapping it opens the details screen with the
                // original push message.
                detailsClicked = true;
                break;
        }

        // Big-text style shows the whole message when expanded.
        builder.setStyle(new NotificationCompat.
                BigTextStyle()
                .bigText(msg));

        Intent uninstallIntent = new Intent();

        PendingIntent pUninstallIntent;
        if (detailsClicked) {

            uninstallIntent = new Intent(this, TransactionDetailsActivity.class);
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle uninstallIntentExtras = new Bundle();
            uninstallIntentExtras.putString("com.parse.Data", pushMessage);
            uninstallIntentExtras.putString("gatewayUrl", gateway);
            uninstallIntent.putExtras(uninstallIntentExtras);
            pUninstallIntent = PendingIntent
                    .getActivity(this, 101, uninstallIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        } else {

            // For the known cases, the tap intent names no target; request code 9878 keeps it
            // apart from the details intents that use 100 to 102.
            pUninstallIntent =
                    PendingIntent.getActivity(this, 9878, uninstallIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pUninstallIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ezm_96);
        Notification notification = builder.build();
        //Do not want notification to clear on it's own.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    notificationChannel,
                    "EzToken",
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }
        // Posting under the shared ID replaces the approval prompt with this result.
        mNotificationManager.notify(PUSH_NOTIFICATION_ID, notification);
    }

    @Override
    public void didFailLoadData(String result, int connID, int postType) {
    }
}
