/*
 * Process-wide startup. onCreate stops the app when the environment check fails, creates keystore
 * keys on first launch, sets itself as the static app field and initializes the token SDK. It then
 * resumes an interrupted activation by reading the appSettings preferences and launching the
 * matching screen. Each failed setup step throws RuntimeException, so the process stops before any
 * screen opens. initEzBioSDK is a separate, on-demand step guarded by a static flag, and printLog
 * routes debug output through the PRINT_LOGS switch.
 */
package com.telrinia.android.eztoken;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.telrinia.android.eztoken.activity.EzEnrollActivity;
import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.SetPinActivity;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.utils.KeystoreUtil;
import com.telrinia.android.eztoken.utils.RASPUtil;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.exception.EzException;
import com.icicibank.icicidigitaltoken.R;
import com.veldenia.smma.param.EnrollParams;

import java.util.Date;

public class EzTokenApplication extends Application {

    public static final String TAG = "EzToken";
    public static final String APP_ID = "EzToken";
    /**
     * Compile-time switch read only by printLog; while it is false, printLog writes nothing.
     */
    public static final boolean PRINT_LOGS = false;
    public static final boolean IS_TEST = false;
    public static final boolean IS_GATEWAY_URL_EDITABLE = false;
    public static final boolean SHOW_TOKEN_ACTIVATION_OPTIONS_DIALOG = false;
    public static final int OTP_DURATION = 30;

    /**
     * Assigned only after the environment and keystore checks have passed.
     */
    public static EzTokenApplication app;
    public static Class currentActivity;


    static{
        // Runs once when the class loads, before onCreate, so AppCompat views on every screen can
        // use vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Checked first, so nothing else, key setup included, runs on a device the environment
        // check rejects.
        if (!RASPUtil.getInstance(this).isDeviceEnviromentSecure(this)) {
            throw new RuntimeException("The application has detected an unsecured device environment and will be closed.");
        }

        // Keys are created only when absent, and a failed creation aborts startup instead of
        // continuing without them.
        if (!KeystoreUtil.getInstance(this).isKeystoreInitialized(this)) {
            if (!KeystoreUtil.getInstance(this).initKeys(this)) {
                throw new RuntimeException("Unable to initialize secure cryptographic keys, the application will not proceed further.");
            }
        }

        app = this;

        try {
            // The alias comes from string resources. An EzException is rethrown unchecked with its
            // message, so startup stops here.
            EzTokenSDK.init(getApplicationContext(), getString(R.string.sdkKeystoreAlias), 2048);
        } catch (EzException e) {
            throw new RuntimeException("Unable to initialize the EzTokenSDK " + e.getMessage());
        }

        // Runs only after every setup step above has succeeded.
        checkAccessControlEnforcementStatus();
    }

    /**
     * Resumes a pending activation. Any stored accessCtrlForced other than the -1 default picks a
     * target screen, and serviceName, gatewayURL, uid and gid go along as extras, null if never
     * stored. Example: a stored 3 falls in 1..4 and opens EzEnrollActivity with the user bio id, 6
     * opens SetPinActivity, and 0 or 5 opens HomeActivity.
     */
    private void checkAccessControlEnforcementStatus() {
        SharedPreferences preferences = getSharedPreferences("appSettings", MODE_PRIVATE);
        int accessCtrlForced = preferences.getInt("accessCtrlForced", -1);
        if (accessCtrlForced != -1) {
            String serviceName = preferences.getString("serviceName", null);
            String uri = preferences.getString("gatewayURL", null);
            String uid = preferences.getString("uid", null);
            String gid = preferences.getString("gid", null);
            Intent i = null;
            if (accessCtrlForced == 6) {
                i = new Intent(this, SetPinActivity.class);
            } else if (accessCtrlForced >= 1 && accessCtrlForced <= 4) {
                //BIO enrollment
                i = new Intent(this, EzEnrollActivity.class);
                // the profile id every face/voice check uses, read from the saved app data
                AppDataManager.getInstance(this).loadAppData();
                i.putExtra("user_id", AppDataManager.getInstance(this).getUserBioId());
            } else {
                //All others
                i = new Intent(this, HomeActivity.class);
            }
            // Needed because the intent is started from the Application context, which has no
            // activity task of its own.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("justFinishedActivation", true);
            i.putExtra("serviceName", serviceName);
            i.putExtra("gatewayURL", uri);
            // The same gateway URL is passed under two keys.
            i.putExtra("pushRegistrationGateway", uri);
            i.putExtra("gid", gid);
            i.putExtra("uid", uid);
            startActivity(i);
        }
    }

    /**
     * Static, so once set it holds for the whole process. It is set only after init and the expiry
     * read both succeed.
     */
    private static boolean hasBioInit = false;
    /**
     * Calls after the first success return at once. An exception inside is caught and nothing is
     * done with it, so the caller sees no failure, the flag stays false and a later call tries
     * again.
     */
    public void initEzBioSDK() throws Exception{
        if( hasBioInit ) return;
        try{
            EzBioSDK.init(this);
            EnrollParams params = new EnrollParams(this);
            // Logs the expiry flag and the expiry value, which Date reads as epoch milliseconds.
            Log.d(TAG, ">> [" + params.isSmmaExpired() + "], " + new Date(params.getSmmaExpiration()));
            hasBioInit = true;
            Log.d(TAG, ">>EzBioSDK [" + EzBioSDK.getVersion() + "] initialized");
        }catch (Exception e){

        }
    }

    public static void printLog(String content) {
        if (PRINT_LOGS) {
            Log.d(TAG, content);
        }
    }
}
