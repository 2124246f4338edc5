/*
 * Runs a biometric authentication screen on top of the base authentication activity. onCreate
 * picks model asset names, then reads the launching intent's user id, mode, timeout, alias and
 * camera facing, finds the user's enrollment file, and stores the resulting AuthParams back into
 * the intent before the superclass onCreate runs. When the recognition session ends, the per-mode
 * results are packed into a three-slot boolean array and passed to a static callback set through
 * setAuthenticationCallback, which all instances share. Setup failures go through
 * finishAuthentication, which reports a negative code to that callback when one is set and closes
 * the activity.
 */
package com.telrinia.ezbio.android.sdk.activity;

import com.telrinia.ezbio.android.sdk.constants.Constants;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.Toast;

import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.ezbio.android.sdk.utils.Encryptor;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.activity.AuthActivity;
import com.veldenia.smma.enrollment.ByteEnrollmentStore;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.dataprovider.ImageDataProvider;
import com.veldenia.util.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Authentication activity that turns intent extras into AuthParams and reports outcomes through
 * the shared static callback.
 */
public class AuthenticationActivity extends AuthActivity {

    /**
     * Read from the "user_id" extra; also forms the start of every enrollment file name built in
     * this class.
     */
    private String userId = null;
    /**
     * Stays -1 until readIntentAndConfigure reads the "auth_mode" extra.
     */
    private int authMode = -1;
    /**
     * Static, so it is shared by every instance and outlives any single activity; set and cleared
     * only through the static methods below.
     */
    private static AuthenticationActivityCallback authCallback;
    /**
     * Model asset names chosen in onCreate; the face and voice names are read by
     * getAvailableModelAssets when the parameters are built.
     */
    private String faceModel = "";
    private String voiceModel = "";
    private String livenessModel = "";
    /**
     * 1 only for AUTH_FACE_AND_VOICE, otherwise 0; passed unchanged to AuthParams.
     */
    private int combinationMethod;
    /**
     * Used as bit flags in getAvailableModelAssets and as the suffix of the enrollment file name.
     */
    private int mode;
    /**
     * When non-empty, the encrypted ".dat" enrollment is loaded and this value is passed to the
     * decryptor.
     */
    private String alias;
    private int cameraFacing;

    private int unusedCount;
    private boolean unusedFlag;
    private ExitReason exitReason = null;

    /**
     * Receives every outcome: 0 completed, -1 timed out or aborted, -2 error, -3 bad arguments, -4
     * not enrolled, -5 SDK not initialized, -9 failure loading the encrypted enrollment.
     */
    public interface AuthenticationActivityCallback {

        /**
         * On setup failures results holds three false values; after a session it holds the
         * per-mode authenticity flags.
         */
        void onAuthenticationDone(int result, String message, boolean[] results);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate is still called before finishing, because Android requires it in every
        // onCreate; the caller then gets -5.
        if (!EzBioSDK.isSDKInitialized()) {
            System.out.println(
                    "onCreate::Attempting to call setAuthenticationCallback when EzBioSDK has not been initialized");
            EzBioSDK.log(EzBioSDK.LOG.ERROR, "Attempted to start enrollment when EzBioSDK is not initialized.");
            super.onCreate(savedInstanceState);
            finishAuthentication(-5, "EzBioSDK not initialized");
            return;
        }
        // in case there are alternative assets available, these are now pre-selected
        setVoiceModel(findVoiceModel());
        setFaceModel(findFaceModel());
        setLivenessModel(findLivenessModel());
        // Runs after the model lookups because the parameters it builds include the model names,
        // and before super.onCreate so the AuthParams extra is already in the intent when the
        // superclass's onCreate runs.
        readIntentAndConfigure();
        super.onCreate(savedInstanceState);
    }

    /**
     * Validates the intent extras, builds AuthParams and attaches them to the intent; each failure
     * reports a code and returns early, leaving no parameters. With a null intent nothing is
     * configured.
     */
    private void readIntentAndConfigure() {
        // extract userId and mode
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            userId = callingIntent.getStringExtra("user_id");
            // A missing user id cannot name an enrollment file, so it ends the activity with -3.
            if (userId == null) {
                EzBioSDK.log(EzBioSDK.LOG.ERROR, "Null userId in AuthenticationActivity onResume");
                finishAuthentication(-3, getReasonMessage(ExitReason.Error));
                return;
            }
            EzBioSDK.log(EzBioSDK.LOG.INFO, "Got [" + userId + "] user for authentication");

            // 12289 and 12290: face and voice, 12291: face only, 12292: voice only
            authMode = callingIntent.getIntExtra("auth_mode", Constants.AUTH_FACE_AND_VOICE);
            // Timeout in milliseconds, 10000 when absent, passed to setTimeoutMS.
            int timeout = callingIntent.getIntExtra("auth_timeout", 10000);
            // With no callback registered nobody can receive an error code, so the user is shown a
            // toast instead; otherwise the caller receives -3.
            if (authMode != Constants.AUTH_VOICE_ONLY &&
                    authMode != Constants.AUTH_FACE_ONLY &&
                    authMode != Constants.AUTH_FACE_OR_VOICE &&
                    authMode != Constants.AUTH_FACE_AND_VOICE) {
                EzBioSDK.log(EzBioSDK.LOG.ERROR, "Invalid authentication (authMode) argument passed to AuthenticationActivity");
                if (authCallback == null) {
                    Toast.makeText(this, "Invalid authentication mode argument passed to AuthenticationActivity",
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                } else {
                    finishAuthentication(-3, getReasonMessage(ExitReason.Error));
                    return;
                }
            }
            EzBioSDK.log(EzBioSDK.LOG.INFO, "Got [" + authMode + "] authentication mode in AuthenticationAcitivty");

            AuthParams authParams = new AuthParams(this);

            // modes: 1 = voice, 2 = face, 3 = face and voice
            mode = 3;
            combinationMethod = 0;

            switch (authMode) {
                case Constants.AUTH_FACE_AND_VOICE:
                    combinationMethod = 1;
                    break;
                case Constants.AUTH_FACE_ONLY:
                    mode = 2;
                    break;

                case Constants.AUTH_VOICE_ONLY:
                    mode = 1;
                    break;
            }
            alias = callingIntent.getStringExtra("alias");
            // Any value other than the front or back constant falls back to the front camera; the
            // setting is static on ImageDataProvider, so it applies beyond this activity.
            cameraFacing = getIntent().getIntExtra("camera_facing", Camera.CameraInfo.CAMERA_FACING_FRONT);
            // valid values if you stick with android SDK constants are 0 for back, and 1 for front.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK || cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                ImageDataProvider.setCameraFacing(cameraFacing);
            } else {
                ImageDataProvider.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }

            authParams.setCombinationMethod(combinationMethod);
            authParams.setModes(mode);
            authParams.setLiveness(EzBioSDK.isUseLiveness());
            authParams.setLivenessChallenge(EzBioSDK.isUseLivenessChallenge());
            authParams.setTimeoutMS(timeout);
            // Must come after the mode switch, since the returned list depends on the mode bits.
            authParams.setModelAssets(getAvailableModelAssets());
            authParams.setEncryptor(null);
            authParams.setSecurityLevel(EzBioSDK.getSecurityLevel());
            authParams.setAudioQualityLevel(0);
            // A log directory is given only when SDK logging is on; otherwise null is passed.
            authParams.setLogDir(EzBioSDK.isLoggingEnabled() ? SmmaParams.getDefaultLogDir(this) : null);
            authParams.setAuthStatePath(null);

            File enrollmentDir = new File(SmmaParams.getDefaultEnrollPath(this), "enrollments");
            // File names are the user id followed by the mode digit, so user "u7" in face-only
            // mode maps to "u7" + "2" and the encrypted variant "u72.dat".
            File enrollmentFile = new File(enrollmentDir, userId + mode);

            File enrollmentAesFile = new File(enrollmentDir, userId + mode + ".dat");
            // Canonical paths reject a user id that contains path segments resolving outside the
            // enrollments directory.
            if (!isWithinDirectory(enrollmentDir, enrollmentFile)
                    || !isWithinDirectory(enrollmentDir, enrollmentAesFile)) {
                EzBioSDK.log(EzBioSDK.LOG.ERROR, "Invalid userId argument passed to AuthenticationActivity");
                finishAuthentication(-3, getReasonMessage(ExitReason.Error));
                return;
            }
            // Either the plain or the encrypted file is enough to count as enrolled.
            if (!enrollmentFile.exists() && !enrollmentAesFile.exists()) {
                // A single-mode request can use an enrollment made in combined mode 3 when no
                // single-mode file exists; mode 3 itself has no fallback and reports -4.
                if (mode == 2 || mode == 1) {
                    // fall back to a face/voice enrollment
                    enrollmentFile = new File(enrollmentDir, userId + "3");
                    enrollmentAesFile = new File(enrollmentDir, userId + "3.dat");
                    if (!isWithinDirectory(enrollmentDir, enrollmentFile)
                            || !isWithinDirectory(enrollmentDir, enrollmentAesFile)) {
                        EzBioSDK.log(EzBioSDK.LOG.ERROR, "Invalid userId argument passed to AuthenticationActivity");
                        finishAuthentication(-3, getReasonMessage(ExitReason.Error));
                        return;
                    }
                    if (!enrollmentFile.exists() && !enrollmentAesFile.exists()) {
                        System.out.println("no enrollment exists for " + userId + "," + mode);
                        finishAuthentication(-4, "User is not enrolled");
                        return;
                    } else {
                        System.out.println(">>enrollment exists for " + userId + "," + mode);
                    }
                } else {
                    System.out.println("no enrollment exists for " + userId + "," + mode);
                    finishAuthentication(-4, "User is not enrolled");
                    return;
                }
            } else {
                System.out.println(">>> in auth: enrollment exists for " + userId + "," + mode);
            }

            // With an alias, the whole ".dat" file is read into memory, decrypted with the alias,
            // and handed over as bytes; any read or decryption exception is reported as -9 with
            // its message.
            if (alias != null && alias.length() > 0) {

                // load the encrypted enrollment as a byte stream...
                try {
                    System.out.println("alias provided for authentication...");
                    Encryptor enc = Encryptor.getInstance(this);
                    byte buf[] = new byte[1024];
                    final FileInputStream fis = new FileInputStream(enrollmentAesFile);
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len;
                    // FileInputStream.read returns -1 at end of file, so this copies every
                    // 1024-byte chunk until then.
                    while ((len = fis.read(buf)) > -1) {
                        baos.write(buf, 0, len);
                    }
                    fis.close();
                    baos.flush();
                    final byte ciphertext[] = baos.toByteArray();
                    System.out.println(">> authentication, encrypted bytes len: " + ciphertext.length);
                    byte[] raw = enc.decrypt(ciphertext, alias, "enid1");
                    System.out.println(">> auth raw byte len: " + raw.length);
                    authParams.setEnrollmentStore(new ByteEnrollmentStore(raw));

                } catch (Exception e) {
                    e.printStackTrace();
                    finishAuthentication(-9,
                            "Error authenticating user, " + e.getMessage());
                    return;
                }
            } else {
                // no alias provided, so use the plain enrollment file
                System.out.println("plain enrollment exists for " + userId + "," + mode + ", " + enrollmentFile.getAbsolutePath());
                System.out.println(">> no alias detected...");
                authParams.setEnrollmentStore(new FileEnrollmentStore(enrollmentFile));
            }

            // The parameters travel to the base activity as an intent extra under
            // AuthParams.FIELD_NAME.
            getIntent().putExtra(AuthParams.FIELD_NAME, authParams);
        }
    }

    /**
     * Rejects null with IllegalArgumentException; otherwise replaces any earlier callback for all
     * later authentications.
     */
    public static void setAuthenticationCallback(AuthenticationActivityCallback authCallback) throws Exception {
        if (authCallback == null) {
            EzBioSDK.log(EzBioSDK.LOG.ERROR, "Null AuthenticationActivityCallback parameter passed to setAuthenticationCallback");
            throw new IllegalArgumentException("Null AuthenticationActivityCallback parameter");
        }
        AuthenticationActivity.authCallback = authCallback;
    }

    /**
     * After removal, finishAuthentication only closes the activity without reporting a result.
     */
    public static void removeAuthenticationCallback() {
        AuthenticationActivity.authCallback = null;
    }

    /**
     * Maps the session's exit reason to a code and message, gathers authenticity per mode and
     * reports them to the static callback; any exception along the way, including one from the
     * callback, is reported as -2 through finishAuthentication.
     */
    @Override
    public void onRecognitionSessionFinished(
            ExitReason exitReason,
            MultiAuthenticator authenticator) {
        try {
            super.onRecognitionSessionFinished(exitReason, authenticator);

            // invoke appropriate callback based on exit reason
            int result = getExitCode(exitReason);
            String reason = getReasonMessage(exitReason);
            int[] authResultModes = authenticator.getAuthenticationResult().getModes();
            System.out.println("length of authResultModes = " + authResultModes.length);

            // Only logs which modes the result contains; it does not affect the reported values.
            for (int i = 0; i < authResultModes.length; i++) {
                if (authResultModes[i] == 2)
                    System.out.println("############### face mode");
                if (authResultModes[i] == 1)
                    System.out.println("############## voice mode");
                if (authResultModes[i] == 3)
                    System.out.println("############ face/voice mode");
            }

            boolean[] isAuthenResults = new boolean[3];
            for (int i = 0; i < 3; i++) {
                isAuthenResults[i] = false;
            }
            // With several modes, slot i holds the result for the i-th mode in the order getModes
            // returns them. With one mode, the result goes to a fixed slot, so a face-only
            // authentic result gives {false, true, false}.
            if (authResultModes.length != 1) {
                for (int i = 0; i < authResultModes.length; i++) {
                    isAuthenResults[i] = authenticator.getAuthenticationResult().getIsAuthentic(authResultModes[i]);
                }
            } else {
                // index 1 holds the face result, index 0 the voice result
                if (authResultModes[0] == 2) {
                    isAuthenResults[1] =
                            authenticator.getAuthenticationResult().getIsAuthentic(authResultModes[0]);
                } else if (authResultModes[0] == 1) {
                    isAuthenResults[0] =
                            authenticator.getAuthenticationResult().getIsAuthentic(authResultModes[0]);
                }
            }
            authCallback.onAuthenticationDone(result, reason, isAuthenResults);
        } catch (Exception e) {
            e.printStackTrace();
            finishAuthentication(-2, getReasonMessage(ExitReason.Error));
        }
    }

    /**
     * Reports a code to the callback, if one is set, with an all-false three-slot array, then
     * finishes the activity.
     */
    private void finishAuthentication(int result, String message) {
        // Only a successful result with a non-empty alias deletes the plain enrollment file for
        // this user and mode and clears the alias.
        if (result == 0 && (alias != null && alias.length() > 0)) {
            // remove the plain enrollment file when an alias-protected one is in use
            File enrollmentDir = new File(SmmaParams.getDefaultEnrollPath(this), "enrollments");
            File enrollmentFile = new File(enrollmentDir, userId + mode);
            // The same canonical-path check as during setup keeps the deletion inside the
            // enrollments directory.
            if (isWithinDirectory(enrollmentDir, enrollmentFile)) {
                deleteRecursively(enrollmentFile);
            }
            alias = "";
            alias = null;
        }
        if (authCallback != null) {
            authCallback.onAuthenticationDone(result, message, new boolean[3]);
        }
        finish();
    }

    /**
     * Resolves the string resource by name at run time; Completed, TimedOut and Aborted have their
     * own strings, and every other reason, including Error, uses "auth_error".
     */
    String getReasonMessage(ExitReason exitReason) {
        switch (exitReason) {
            case Completed:
                return this.getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "auth_complete", "string"));
            case TimedOut:
                return this.getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "auth_timeout", "string"));
            case Aborted:
                return this.getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "auth_aborted", "string"));
            default:
                return this.getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "auth_error", "string"));
        }
    }

    /**
     * Completed gives 0 and Error gives -2; any other reason, such as TimedOut or Aborted, gives
     * -1.
     */
    private int getExitCode(ExitReason exitReason) {
        switch (exitReason) {
            case Completed:
                return 0;
            case Error:
                return -2;

            // did not end naturally...
            default:
                return -1;
        }
    }

    private String getFaceModel() {
        return faceModel;
    }

    private void setFaceModel(String faceModel) {
        this.faceModel = faceModel;
    }

    private String getVoiceModel() {
        return voiceModel;
    }

    private void setVoiceModel(String voiceModel) {
        this.voiceModel = voiceModel;
    }

    private String getLivenessModel() {
        return livenessModel;
    }

    private void setLivenessModel(String livenessModel) {
        this.livenessModel = livenessModel;
    }

    /**
     * Each add inserts at index 0, so the final order is voice, face, combiner. Mode 3 yields
     * [voice, face, combiner], mode 2 yields [face], and mode 1 yields [voice]. An entry can be
     * null if its lookup failed.
     */
    protected String[] getAvailableModelAssets() {
        ArrayList<String> models = new ArrayList<String>();
        if (this.mode == 3) {
            models.add(0, findCombinerModel());
        }
        if ((this.mode & 2) == 2) {
            models.add(0, getFaceModel());
        }
        if ((this.mode & 1) == 1) {
            models.add(0, getVoiceModel());
        }

        final String[] m = models.toArray(new String[models.size()]);
        for (String a : m) {
            System.out.println(">>>authentication using " + a);
        }
        return models.toArray(new String[models.size()]);
    }

    /**
     * If the SDK supplies asset paths, starts from the first one and keeps the last path
     * containing "combiner"; otherwise lists the "smma/model" assets and keeps the last name equal
     * to "combiner". Without a match the first entry is returned; a failed or empty asset listing
     * returns null.
     */
    private String findCombinerModel() {
        String models;

        String[] assetPaths = EzBioSDK.getModelAssetPaths();
        if (assetPaths != null) {
            models = assetPaths[0];
            for (String m : assetPaths) {
                if (m.contains("combiner")) {
                    models = m;
                }
            }
        } else {
            try {
                String[] modelAssets = this.getAssets().list("smma/model");
                models = modelAssets[0];
                for (String m : modelAssets) {
                    if (m.equals("combiner")) {
                        models = m;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        return models;
    }

    /**
     * Same selection as findCombinerModel; SDK paths match on containing "voice-tssv-udp_enUS",
     * while bundled asset names must equal it exactly.
     */
    private String findVoiceModel() {
        String models;

        String[] assetPaths = EzBioSDK.getModelAssetPaths();
        if (assetPaths != null) {
            models = assetPaths[0];
            for (String m : assetPaths) {
                if (m.contains("voice-tssv-udp_enUS")) {
                    models = m;
                }
            }
        } else {
            try {
                String[] voiceModels = this.getAssets().list("smma/model");
                models = voiceModels[0];
                for (String m : voiceModels) {
                    if (m.equals("voice-tssv-udp_enUS")) {
                        models = m;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        return models;
    }

    /**
     * Same selection as findCombinerModel, but both SDK paths and asset names match on containing
     * "face-pnn".
     */
    private String findFaceModel() {
        String models;

        String[] assetPaths = EzBioSDK.getModelAssetPaths();
        if (assetPaths != null) {
            models = assetPaths[0];
            for (String m : assetPaths) {
                if (m.contains("face-pnn")) {
                    models = m;
                }
            }
        } else {
            try {
                String[] faceModels = this.getAssets().list("smma/model");
                models = faceModels[0];
                for (String m : faceModels) {
                    if (m.contains("face-pnn")) {
                        models = m;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        return models;
    }

    /**
     * Same selection as findFaceModel, matching on "face-liveness".
     */
    private String findLivenessModel() {
        String models;

        String[] assetPaths = EzBioSDK.getModelAssetPaths();
        if (assetPaths != null) {
            models = assetPaths[0];
            for (String m : assetPaths) {
                if (m.contains("face-liveness")) {
                    models = m;
                }
            }
        } else {
            try {
                String[] livenessModels = this.getAssets().list("smma/model");
                models = livenessModels[0];
                for (String m : livenessModels) {
                    if (m.contains("face-liveness")) {
                        models = m;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        return models;
    }

    /**
     * The trailing separator stops a sibling such as "enrollments2/x" from passing as inside
     * "enrollments", and means the directory itself does not count as within. A canonicalization
     * IOException is treated as outside.
     */
    private static boolean isWithinDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /* File deletion methods */

    private boolean deleteRecursively(File file) {
        // Files are deleted directly; directories are emptied child by child first, because
        // File.delete fails on a non-empty directory. Only the top item's delete result is
        // returned, child failures are ignored, and a path that does not exist returns false.
        boolean result = false;
        if (file.isFile()) {
            String fileName = file.getName();

            result = file.delete();
            System.out.println("======== doDeepDelete deleted file " + fileName + " ?" + (result));

        } else if (file.isDirectory()) {

            System.out.println("======== doDeepDelete detected a folder.. processing");
            String dirName = file.getName();
            File[] files = file.listFiles();
            for (File f : files) {
                deleteRecursively(f);
            }
            result = file.delete();
            System.out.println("======== doDeepDelete deleted folder " + dirName + " ?" + (result));
            return result;
        }
        return result;
    }
}
