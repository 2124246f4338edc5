/*
 * Keeps the app's settings (activation, PIN counters, tilt, biometric and fingerprint flags,
 * gateway URL, version) in one process-wide instance and persists them. Each setter changes a
 * field and then calls saveAppData, which copies all fields into a string map, serializes it with
 * Java object serialization, encrypts the bytes through KeystoreUtil and overwrites the private
 * "appData" file. loadAppData reverses this path, or, when that file cannot be opened, decodes a
 * Base64 serialized map from the "appName" shared preferences and removes that entry. getInstance
 * writes defaults only when neither source exists and never reads stored values, so callers need
 * loadAppData for that.
 */
package com.telrinia.android.eztoken.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.utils.KeystoreUtil;
import com.telrinia.android.eztoken.utils.RASPUtil;
import com.telrinia.sdk.eztoken.EzTokenSDK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;
import java.util.UUID;

public class AppDataManager {
    public final static String APP_VERSION = "1.0.0.5";
    public static final String hardcodedGatewayURL = "https://token-gateway.example";
    public static final String PUSH_MESSAGE = "pushMessage";

    /**
     * Context from the first getInstance call; every file, preference and keystore access uses it,
     * and contexts passed to later getInstance calls are ignored.
     */
    private Context ctx = null;

    // Various keys for the TreeMap
    private static final String bioAuthEnabledKey = "bioAuthEnabledKey";
    /**
     * saveAppData and loadAppData pair each field with one of these keys, so renaming a key makes
     * previously saved data read back as null for that field.
     */
    private static final String tiltSetBeforeKey = "tiltSetBeforeKey";
    private static final String userBioHashKey = "userBioHashKey";
    private static final String userBioIdKey = "userBioIdKey";
    private static final String hasFingerScannerKey = "hasFingerScannerKey";
    private static final String fingerScannerEnabledKey = "fingerScannerEnabledKey";
    private static final String appVersionKey = "appVersionKey";
    private static final String gatewayURLKey = "gatewayURLKey";
    private static final String tiltAngleKey = "tiltAngleKey";
    private static final String maxTiltAttemptsKey = "maxTiltAttemptsKey";
    private static final String tiltAttemptsKey = "tiltAttemptsKey"; // number of attempts
    private static final String tiltEnabledKey = "tiltEnabledKey";
    /**
     * The key is stored exactly as written, leading space included; changing it would leave older
     * saved values unreadable.
     */
    private static final String appLockedKey = " appLockedKey"; // no more attempts
    private static final String appActivatedKey = "appActivatedKey";
    private static final String pushIDKey = "pushIDKey";
    private static final String pinEnabledKey = "pinEnabledKey";
    private static final String pinSetKey = "pinSetKey";

    // Object member variables
    private static AppDataManager _instance = null;
    private String pushID;
    private boolean appActivated;
    private boolean appLocked;
    private boolean tiltEnabled;
    /**
     * Backs both getPinAttempts and setTiltAttempts, and is persisted under tiltAttemptsKey.
     */
    private int pinAttempts;
    private int maxPINAttempts;             // PIN entry attempts
    private String gatewayURL;
    private int tiltAngle;
    private boolean hasFingerScanner;
    private boolean fingerScannerEnabled;   // enable fingerprint sensing
    private String appVersion;              // Version of the running application
    private boolean bioAuthEnabled;         // If biometric authentication is enabled/disbled in the app
    private String userBioId;               // user id used during biometric auth
    private boolean tiltSetBefore;          // We have set a tilt position at least once
    private String userBioHash;
    private boolean pinEnabled;             // PIN entry enabled/disabled
    private boolean pinSet;                 // PIN established

    // Persisted key/value data
    private static TreeMap<String, String> appData;

    private AppDataManager() {

    }

    // Initialize the data when created the first time
    private void init() {
        appActivated = false;
        appLocked = false;
        tiltEnabled = false;
        pinAttempts = 0;
        maxPINAttempts = 5;  // maximum PIN attempts
        this.pushID = "";
        this.gatewayURL = hardcodedGatewayURL;
        // Clearing the map makes saveAppData build a fresh one; userBioId and userBioHash are not
        // reset here, so resetAppData keeps their current values.
        this.appData = null;
        this.tiltAngle = 0;
        this.hasFingerScanner = false;
        this.fingerScannerEnabled = false;
        tiltSetBefore = false;
        this.bioAuthEnabled = false;
        this.pinEnabled = false;
        this.pinSet = false;
        this.appVersion = APP_VERSION;

        // The save result is ignored, so defaults stay in memory even if encryption or the file
        // write fails.
        saveAppData();
    }

    // Return a singleton instance
    public static synchronized  AppDataManager getInstance(Context ctx) {
        if (_instance == null) {
            _instance = new AppDataManager();
            _instance.ctx = ctx;
            try {
                // Opening and closing the file only probes whether it exists; its content is not
                // read here.
                ctx.openFileInput("appData").close();
            } catch (IOException e) {
                EzTokenApplication.printLog(">> Exception loading appdata "+e.getMessage());
                // When the file is missing but the preference entry is non-empty, defaults are not
                // written, and fields keep Java defaults (false, 0, null) until loadAppData runs.
                SharedPreferences sharedPreferences = ctx.getSharedPreferences("appName", Context.MODE_PRIVATE);
                String data = sharedPreferences.getString("appData", "");
                if (data.equals("")||data.length() == 0) {
                    _instance.init(); //  no appdata, so initialize a new object
                }
            }

        }

        return _instance;
    }

    public boolean isAppActivated() {
        return appActivated;
    }

    public int getPinAttempts() {
        return pinAttempts;
    }

    public String getGatewayURL() {
        return gatewayURL;
    }

    public int getMaxPINAttempts() {
        return maxPINAttempts;
    }

    /**
     * As with every setter, the field changes in memory even when the returned save result is
     * false.
     */
    public boolean setGatewayURL(String url) {
        gatewayURL = url;
        return saveAppData();
    }

    public boolean setAppActivated(boolean val) {
        this.appActivated = val;
        return saveAppData();
    }

    public boolean setFingerScannerEnabled(boolean val) {
        this.fingerScannerEnabled = val;
        return saveAppData();
    }

    public boolean isFingerScannerEnabled() {
        return fingerScannerEnabled;
    }

    public boolean setBioAuthEnabled(boolean val) {
        this.bioAuthEnabled = val;
        return saveAppData();
    }

    public boolean isBioAuthEnabled() {
        return bioAuthEnabled;
    }

    public boolean setUserBioId(String id) {
        this.userBioId = id;
        return saveAppData();
    }

    /**
     * Lazily creates an id on first use, for example "user_" followed by a 36-character random
     * UUID, and persists it; the id is returned even if that save fails.
     */
    public String getUserBioId() {
        if (userBioId == null) {
            userBioId = "user_"+UUID.randomUUID().toString();
            setUserBioId(userBioId);
        }
        return userBioId;
    }

    public String getUserBioHash() { return userBioHash; }

    public boolean setUserBioHash(String hash) {
        userBioHash = hash;
        return saveAppData();
    }

    /**
     * Writes pinAttempts, the same counter getPinAttempts returns.
     */
    public boolean setTiltAttempts(int attempts) {
        this.pinAttempts = attempts;
        return saveAppData();
    }

    public boolean setPinEnabled(boolean setting) {
        pinEnabled = setting;
        return saveAppData();
    }

    public boolean isPinEnabled() {
        return pinEnabled;
    }

    public boolean setPinSet(boolean setting) {
        pinSet = setting;
        return saveAppData();
    }

    public boolean isPinSet() { return pinSet; }

    // Save appdata in a hashtable
    private boolean saveAppData() {
        // Get the data from the singleton instance
        byte[] appDataBytes = null;

        // Move the data to a hashtable
        if (appData == null) appData = new TreeMap<String, String>();
        // Null strings (pushID, userBioId, userBioHash before they are set) are stored as null map
        // values, which TreeMap accepts.
        appData.put(pushIDKey, pushID);
        appData.put(appActivatedKey, String.valueOf(appActivated));
        appData.put(appLockedKey, String.valueOf(appLocked));
        appData.put(tiltEnabledKey, String.valueOf(tiltEnabled));
        appData.put(tiltAttemptsKey, String.valueOf(pinAttempts));
        appData.put(maxTiltAttemptsKey, String.valueOf(maxPINAttempts));
        appData.put(tiltAngleKey, String.valueOf(tiltAngle));
        appData.put(gatewayURLKey, gatewayURL);
        appData.put(fingerScannerEnabledKey, String.valueOf(fingerScannerEnabled));
        appData.put(hasFingerScannerKey, String.valueOf(hasFingerScanner));
        appData.put(appVersionKey, appVersion);
        appData.put(bioAuthEnabledKey, String.valueOf(bioAuthEnabled));
        appData.put(userBioIdKey, userBioId);
        appData.put(tiltSetBeforeKey, String.valueOf(tiltSetBefore));
        appData.put(userBioHashKey, userBioHash);
        appData.put(pinEnabledKey, String.valueOf(pinEnabled));
        appData.put(pinSetKey, String.valueOf(pinSet));

        // Serialize, encrypt and write to the appData file
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(appData);
            oos.flush();
            // intermediate holds the serialized map; only its encrypted form ever reaches disk.
            byte[] intermediate = baos.toByteArray();

            // Encrypt data before saving
            appDataBytes = KeystoreUtil.getInstance(ctx).encryptData(ctx, intermediate);
            // A null result from encryption returns false before the file is opened, so the
            // previous file stays intact.
            if (appDataBytes == null) return false;

            // MODE_PRIVATE truncates the file, so it is opened only once encrypted data is ready.
            FileOutputStream fos = ctx.openFileOutput("appData", Context.MODE_PRIVATE);
            try {
                fos.write(appDataBytes);
                fos.flush();
            } finally {
                // Closing in finally releases the stream even when write or flush throws.
                fos.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Load appdata from the encrypted appData file, or else from shared preferences.
    public boolean loadAppData() {

        // About to load appdata so verify that the device is not
        // compromised first.
        checkDeviceEnvironment();

        byte[] bytes;
        FileInputStream fis = null;
        String data = null;
        ObjectInputStream ois;
        // True when reading the encrypted file, false when falling back to the preference entry.
        boolean fromKeystore = true;

        // First check if the appData file exists, and if not then check
        // if it is in shared preferences.  If the file exists then
        // use that, otherwise try the shared preferences.
        try {
            try {
                // A missing file surfaces as an IOException (FileNotFoundException), which selects
                // the preference fallback.
                fis = ctx.openFileInput("appData");
            } catch (IOException e) {
                e.printStackTrace();
                SharedPreferences sharedPreferences = ctx.getSharedPreferences("appName", Context.MODE_PRIVATE);
                data = sharedPreferences.getString("appData", "");
                if (data.equals("")||data.length() == 0) {
                    return false;
                }
                else {
                    fromKeystore = false;
                    // The entry is removed as soon as it is read, so this fallback is used once;
                    // the next save writes the encrypted file instead.
                    sharedPreferences.edit().remove("appData").apply();
                }
            }

            // Load the data from the hashtable
            bytes = new byte[512];
            int len;
            ByteArrayOutputStream oos = null;

            if (fromKeystore) {
                oos = new ByteArrayOutputStream();
                while (true) {
                    len = fis.read(bytes);
                    if (len == -1) break;
                    oos.write(bytes, 0, len);
                }
            }

            // bytes stays null on the preference path because no stream was filled.
            bytes = (oos != null) ? oos.toByteArray() : null;

            // If we have keystore data then decrypt it, otherwise it came from shared preferences
            if (bytes != null && bytes.length > 0)
                bytes = KeystoreUtil.getInstance(ctx).decryptData(ctx, bytes);

            // Fails when decryption yields null or nothing and there is no preference data to fall
            // back on.
            if ((bytes == null || bytes.length == 0) && data == null) return false;

            // Retrieve the values in the hashtable and set object data

            if (data != null && data.length() > 0) {

                byte[] tmp = Base64.decode(data, Base64.DEFAULT);
                ByteArrayInputStream bi = new ByteArrayInputStream(tmp);
                ois = new ObjectInputStream(bi);
            }
            else {
                ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            }
            // The cast is unchecked; a ClassCastException is not among the caught types and
            // propagates to the caller.
            appData = (TreeMap<String, String>) ois.readObject();

            // Set the object variables from the loaded data
            pushID = appData.get(pushIDKey);
            appActivated = Boolean.parseBoolean(appData.get(appActivatedKey));
            appLocked = Boolean.parseBoolean(appData.get(appLockedKey));
            tiltEnabled = Boolean.parseBoolean(appData.get(tiltEnabledKey));
            // parseInt throws NumberFormatException on a missing (null) value, which returns
            // false, but fields assigned on earlier lines keep their new values.
            pinAttempts = Integer.parseInt(appData.get(tiltAttemptsKey));
            maxPINAttempts = Integer.parseInt(appData.get(maxTiltAttemptsKey));
            tiltAngle = Integer.parseInt(appData.get(tiltAngleKey));
            gatewayURL = appData.get(gatewayURLKey);
            fingerScannerEnabled = Boolean.parseBoolean(appData.get(fingerScannerEnabledKey));
            hasFingerScanner = Boolean.parseBoolean(appData.get(hasFingerScannerKey));
            appVersion = appData.get(appVersionKey);
            bioAuthEnabled = Boolean.parseBoolean(appData.get(bioAuthEnabledKey));
            userBioId = appData.get(userBioIdKey);
            tiltSetBefore = Boolean.parseBoolean(appData.get(tiltSetBeforeKey));
            userBioHash = appData.get(userBioHashKey);
            pinEnabled = Boolean.parseBoolean(appData.get(pinEnabledKey));
            // A map without pinSetKey takes pinEnabled's value for pinSet.
            pinSet = appData.get(pinSetKey) == null ? pinEnabled : Boolean.parseBoolean(appData.get(pinSetKey));

            // Restores the built-in URL when the map has no gateway entry.
            if (gatewayURL == null) gatewayURL = hardcodedGatewayURL;// set if null

            // Tilt is switched off after each successful load, whatever value was stored.
            tiltEnabled = false;
            return true;
        }
        catch (IOException | ClassNotFoundException | NumberFormatException e) {
            e.printStackTrace();
        }
        finally {
            // Runs on every return path, including the early returns inside the try.
            if (fis != null) {
                try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }

        return false;
    }

    // Get the pushID that uniquely identifies this device
    // for the EzToken Server
    public String getPushID() {

        // Check if an ID is already generated
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        pushID = sharedPreferences.getString("appPushID", "");

        // None had been generated yet so generate one
        if (pushID.length() == 0) {
            // Generate push id and save it
            try {
                // If generation throws, the method returns null while the pushID field keeps the
                // empty string read above.
                pushID = EzTokenSDK.generatePushID();
                sharedPreferences.edit().putString("appPushID", pushID).apply();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return pushID;
    }

    // Post a check of the device environment; an insecure environment ends the app
    private void checkDeviceEnvironment() {
        // Handler() binds to the calling thread's Looper, so this method needs a thread that has
        // one.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The exception is thrown inside the posted runnable on the handler's thread, so
                // it ends the app there rather than failing loadAppData.
                if (!RASPUtil.getInstance(ctx).isDeviceEnviromentSecure(ctx))
                    throw new RuntimeException("The application has detected an unsecured device environment and will be closed.");
            }
        });
    }

    /**
     * Rewrites defaults in memory and on disk, keeping userBioId and userBioHash as they are.
     */
    public void resetAppData() {
        init();
    }
}
