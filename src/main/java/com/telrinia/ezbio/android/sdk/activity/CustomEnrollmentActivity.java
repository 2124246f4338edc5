/*
 * Runs a face, voice or combined biometric enrollment on a camera view supplied by the caller, and
 * reports progress and the result through a static EnrollSessionCallback. onCreate checks the SDK,
 * the camera view id and the enrollment type, then reads the user id, timeout, alias and camera
 * facing and resolves the model asset names. onResume builds EnrollParams and starts a session
 * that waits paused until startEnrollment unpauses it and starts the prompt rotation. Face and
 * voice state updates go to the callback while callbackEnabled is set. When the session finishes,
 * EnrollmentTask saves a face image for face modes, optionally encrypts the enrollment file and
 * reports the outcome. onPause aborts the session and restores the logging flag.
 */
package com.telrinia.ezbio.android.sdk.activity;

import com.telrinia.ezbio.android.sdk.constants.Constants;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.ezbio.android.sdk.utils.Encryptor;
import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.EnrollListener;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.ImageDataProvider;
import com.veldenia.util.BitmapUtil;
import com.veldenia.util.ResourceUtil;
import com.veldenia.video.CameraPreview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity to handle user enrollment for Voice, Face or both a.k.a. combination
 * using the camera view given by the caller.
 *
 * block image capture if more than one face is detected
 *
 * Intent extras:
 * <ul>
 * <li><b>user_id</b> - member enrollment id, "user" if missing or empty</li>
 * <li><b>alias</b> - key store alias; if present the enrollment data is encrypted</li>
 * <li><b>enrollment_type</b> - enrollment mode: 8960 face, 8961 face and voice (default), 8962 voice</li>
 * <li><b>enroll_timeout</b> - enrollment timeout in milliseconds, minimum allowed value 15 seconds</li>
 * <li><b>camera_facing</b> - 0 back or 1 front (default)</li>
 * <li><b>CAMERA_VIEW_ID</b> - id of the camera view holding the live preview</li>
 * </ul>
 */
public class CustomEnrollmentActivity  extends Activity implements EnrollListener, RecognizerSession.RecognitionStateListener {
    Logger logger =  LoggerFactory.getLogger(getClass());

    private Intent intent;

    // For creating enrollment
    private int cameraViewId;
    /**
     * Created in onResume and set to null in onPause, so a paused activity has no session and
     * startEnrollment does nothing.
     */
    private EnrollSession recognitionSession;

    /**
     * Also names the enrollment file (userId followed by modes) and the saved image (userId
     * followed by "_image.bmp").
     */
    String userId = "user";

    /**
     * Highest voice endpoint count seen since startEnrollment, so the count sent to the callback
     * never goes down within one enrollment.
     */
    private long goodEndpoints = 0;

    /**
     * Raw enrollment_type extra; onCreate maps it onto modes.
     */
    private int enrollmentType;

    // Enrollment modes: 1 = voice, 2 = face, 3 = face and voice
    int modes = 3;

    /**
     * Asset names resolved in onCreate; each stays empty if onCreate returned early and becomes
     * null if the asset listing fails.
     */
    private String faceModelAsset = "";
    private String livenessModelAsset = "";
    private String voiceModelAsset = "";

    // Enrollment
    private int timeoutMs = 15000; // default 15 seconds

    /**
     * When non-empty after a completed session, EnrollmentTask has the enrollment file encrypted
     * under this key store alias.
     */
    String alias;
    /**
     * Raw camera_facing extra; any value other than 0 or 1 reaches ImageDataProvider as 1.
     */
    private int cameraFacing;

    /**
     * Shown by ShowProgressRunnable and closed by DismissProgressRunnable, both on the UI thread.
     */
    ProgressDialog progressDialog = null;
    /**
     * Reset at the start of saveEnrollmentImage; when true, EnrollmentTask reports -5 and deletes
     * the user's enrollment.
     */
    boolean moreThan1FaceFound = false;
    /** Set by encryptEnrollmentFile; EnrollmentTask reports it instead of the session's result. */
    String encryptionError;

    private CameraPreview cameraPreview;
    /**
     * Created in startEnrollment on the calling thread's looper, so it stays null until then;
     * result reporting tests it for null before removing the prompt runnable.
     */
    Handler handler;

    /**
     * Set only outside combined mode; EnrollmentTask removes it from the handler and clears it
     * after reporting.
     */
    Runnable instructionsRunnable;
    /**
     * Prompt text sent with every face status update; empty until startEnrollment sets it.
     */
    private String faceInstructions;

    private String statusMessage = null;

    private int lastFaceStatus = -1;
    private int lastLightStatus = -1;
    private float lastBrightness = -1;
    private long lastGoodEndpoints = -1;
    private int lastNoiseStatus = -1;
    private float lastEnergy = 0;

    /**
     * Captured in createEnrollParams before logging is forced on for face modes; used to restore
     * logging and to decide whether the session's log folder is deleted after the image is
     * extracted.
     */
    boolean loggingWasEnabled;

    private int getModes() {
        return modes;
    }

    private String getFaceModelAsset() {
        return faceModelAsset;
    }

    private void setFaceModelAsset(String faceModelAsset) {
        this.faceModelAsset = faceModelAsset;
    }

    private String getLivenessModelAsset() {
        return livenessModelAsset;
    }

    private void setLivenessModelAsset(String livenessModelAsset) {
        this.livenessModelAsset = livenessModelAsset;
    }

    private String getVoiceModelAsset() {
        return voiceModelAsset;
    }

    private void setVoiceModelAsset(String voiceModelAsset) {
        this.voiceModelAsset = voiceModelAsset;
    }

    /**
     * Result codes sent to onEnrollmentDone here: 0 completed, -1 any other exit reason or an
     * unknown enrollment type, -5 SDK not initialized or more than one face, -8 encryption
     * failure, -9 missing camera view id.
     */
    public interface EnrollSessionCallback {
        void onEnrollmentDone(int resultCode, String message);

        void faceEnrollStatus(int faceStatus, int lightStatus, float brightness, String promptText);

        void voiceEnrollStatus(int noiseStatus, float energy, long goodEndpoints);

        void onSavingEnrollment();
    }

    /**
     * Static, so one callback serves every instance; it must be set before this activity starts,
     * since several result paths call it without a null test.
     */
    static EnrollSessionCallback callback;

    /**
     * Assigns the callback that receives the enrollment status and result.
     * @param delegate
     * @throws Exception if the delegate is null
     */
    public static void setCustomEnrollmentCallback(EnrollSessionCallback delegate) throws Exception {
        // A null delegate is rejected and any callback already stored is kept.
        if (delegate == null) {
            throw new Exception("Invalid or null delegate argument");
        } else {
            callback = delegate;
        }
    }

    /**
     * Set to true in onResume; face and voice status reach the callback only while this is true.
     */
    protected boolean isCallbackEnabled() {
        return callbackEnabled;
    }

    protected void setCallbackEnabled(boolean callbackEnabled) {
        this.callbackEnabled = callbackEnabled;
    }

    protected boolean callbackEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each early exit still calls super.onCreate, which Activity requires, before finishing.
        if (!EzBioSDK.isSDKInitialized()) {
            EzBioSDK.log(EzBioSDK.LOG.ERROR, "Attempted to start enrollment when EzBioSDK is not initialized.");
            super.onCreate(savedInstanceState);
            // call onEnrollmentDone and return
            if (callback != null) {
                callback.onEnrollmentDone(-5, "EzBioSDK not initialized");
            }
            this.finish();
            return;
        }

        faceInstructions = "";

        intent = getIntent();
        if(intent == null) {
            super.onCreate(savedInstanceState);
            callback.onEnrollmentDone(-9, "unable to retrieve camera_view id");
            return;
        }

        // -1 is the default when the extra is missing, so a missing camera view id is reported as
        // -9.
        cameraViewId = intent.getIntExtra("CAMERA_VIEW_ID", -1);
        if (cameraViewId == -1) {
            super.onCreate(savedInstanceState);
            callback.onEnrollmentDone(-9, "unable to retrieve camera_view id");
            this.finish();
            return;
        }

        // Defaults to face and voice, which leaves modes at 3; face-only gives 2 and voice-only
        // gives 1, so bit 1 stands for voice and bit 2 for face.
        enrollmentType = getIntent().getIntExtra("enrollment_type", Constants.ENROLL_FACE_AND_VOICE);
        if (Constants.ENROLL_FACE_ONLY == enrollmentType) {
            modes = 2;
        }

        if(Constants.ENROLL_VOICE_ONLY == enrollmentType){
            modes = 1;
        }

        // An unknown type without a callback shows a toast and finishes. With a callback it
        // reports -1 and finishes.
        if(Constants.ENROLL_FACE_AND_VOICE != enrollmentType && Constants.ENROLL_FACE_ONLY != enrollmentType && Constants.ENROLL_VOICE_ONLY != enrollmentType ){
            EzBioSDK.log(EzBioSDK.LOG.ERROR, "Invalid enrollment mode argument passed to EnrollmentActivity");
            if(callback == null) {
                Toast.makeText(this,  "Invalid enrollment mode argument passed to EnrollmentActivity", Toast.LENGTH_LONG).show();
                super.onCreate(savedInstanceState);
                this.finish();
                return;
            } else {
                callback.onEnrollmentDone(-1, getExitMessage(ExitReason.Error));
                super.onCreate(savedInstanceState);
                this.finish();
                return;
            }
        }

        EzBioSDK.log(EzBioSDK.LOG.INFO, "Starting enrollment with options ["+ enrollmentType + "]");

        System.out.println("@@@@@@@@@@@@@@ enrollmentActivity enrollment option [" + modes + "]");

        final String uId = getIntent().getStringExtra("user_id");
        if (uId != null && uId.length() > 0) {
            userId = uId;
        } else {
            EzBioSDK.log(EzBioSDK.LOG.INFO, "Received null or empty userid, using default id " + userId);
        }
        // Timeout floor: an extra of 10000 becomes 15000, while 30000 is kept.
        timeoutMs = getIntent().getIntExtra("enroll_timeout", 15*1000);
        if ( timeoutMs < 15*1000 ) {
            timeoutMs = 15*1000; // min allowed is 15 seconds
        }

        alias = getIntent().getStringExtra("alias");
        cameraFacing = getIntent().getIntExtra("camera_facing", 1);
        // Values other than 0 and 1 fall back to the front camera, so an extra of 2 is passed on
        // as 1.
        ImageDataProvider.setCameraFacing( (cameraFacing == 0 || cameraFacing == 1)? cameraFacing : 1);

        System.out.println("#### enrollmentActivity userID [" + userId + "]");
        System.out.println("#### enrollmentTimeout [" + timeoutMs + "]");

        // The names resolved here are read by getAvailableModelAssets when onResume builds the
        // params.
        if (EzBioSDK.isSDKInitialized()) {
            // resolve the model assets
            setVoiceModelAsset(findVoiceModelAsset());
            setFaceModelAsset(findFaceModelAsset());
            setLivenessModelAsset(findLivenessModelAsset());
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilt on every onResume, because onPause drops the previous session. The silence timeout
     * equals the overall timeout.
     */
    private EnrollParams createEnrollParams() {
        EnrollParams params = new EnrollParams(this);
        params.setEncryptor(null);
        params.setUserId(userId);
        params.setModes(modes);
        params.setTimeoutMS(timeoutMs);
        params.setSilenceTimeoutMS(timeoutMs);

        String modelAssetNames[] = getAvailableModelAssets();
        params.setModelAssets(modelAssetNames);

        // The enrollment file is enrollments/<userId><modes>; for example, the default user in
        // combined mode gives "user3". encryptEnrollmentFile reads the same path.
        File eDir = new File(SmmaParams.getDefaultEnrollPath(this),"enrollments");
        File f = new File(eDir, userId + modes);
        if ( f.exists()) {
            System.out.println("enrollment exists for " + userId + "," + modes);
        } else {
            System.out.println("fresh enrollment for " + userId + "," + modes);

        }

        // The flag must be captured before logging is forced on, or the restore in onPause and
        // EnrollmentTask would keep logging enabled.
        loggingWasEnabled = EzBioSDK.isLoggingEnabled();
        // logging is needed to capture the enrollment images
        if (modes!=1){
            EzBioSDK.setLoggingEnabled(true);
        }
        params.setEnrollmentStore(new FileEnrollmentStore(f));
        // For face modes logging was just forced on, so a log dir is always set there;
        // saveEnrollmentImage reads the newest folder under it.
        params.setLogDir(EzBioSDK.isLoggingEnabled() ? SmmaParams.getDefaultLogDir(this) : null);
        params.setAuthStatePath(null);
        params.setMediaStore(null);
        params.setLiveness(EzBioSDK.getEnrollmentLiveness());

        return params;
    }

    @Override
    public void onResume() {
        super.onResume();
        callbackEnabled = true;
        EnrollParams params = createEnrollParams();

        recognitionSession = params.makeRecognitionSession((CameraPreview) findViewById(cameraViewId));
        recognitionSession.addListener(this);
        recognitionSession.addStateListener(this);

        // The session starts paused and waits for startEnrollment to call unPause.
        recognitionSession.setPauseBeforeRecognition(true);
        recognitionSession.start();

        cameraPreview = (CameraPreview) findViewById(cameraViewId);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Logging is restored only if a session existed, which means createEnrollParams ran and
        // captured the flag.
        if (recognitionSession != null) {
            recognitionSession.abort();
            recognitionSession = null;
            // Put logging back as it was; the next onResume captures it and forces it on again.
            EzBioSDK.setLoggingEnabled(loggingWasEnabled);
        }
    }

    @Override
    public void onRecognitionSessionFinished(ExitReason exitReason, MultiEnroller enroller) {

        System.out.println("##onRecognitionSessionFinished " + recognitionSession.getSessionResult().toString() + " exitReason: " + exitReason);
        if(callback != null){
            new EnrollmentTask(this, exitReason).execute(new Void[0]);
        }
        return;
    }

    @Override
    public void onSavingEnrollment(EnrollSession arg0) {
        if(callback != null){
            callback.onSavingEnrollment();
        }
    }

    /**
     * Call only after onResume has created the session; it resets the endpoint count and binds the
     * handler to the calling thread's looper.
     */
    protected void startEnrollment() {
        if (recognitionSession != null) {
            goodEndpoints = 0;
            recognitionSession.unPause();
            handler = new Handler();

            startFaceInstructionsTimer();
        }
    }

    @Override
    public void onFaceStateUpdated(FaceRecognizerState arg0) {
        if (callback != null && callbackEnabled) {
            callback.faceEnrollStatus(arg0.getFaceStatus(), arg0.getLightStatus(), arg0.getBrightness(), faceInstructions);
        }
    }

    @Override
    public void onRegeneration() {
        System.out.println("##onRegeneration");
    }

    @Override
    public void onVoiceStateUpdated(VoiceRecognizerState arg0) {
        if (callback != null && callbackEnabled) {
            long localGoodEndpoints = arg0.getNumGoodEndpoints();
            if (localGoodEndpoints > goodEndpoints) {
                goodEndpoints = localGoodEndpoints;
                lastGoodEndpoints = goodEndpoints;
            }
            callback.voiceEnrollStatus(arg0.getNoiseStatus(), arg0.getEnergy(), goodEndpoints);
        }
    }

    @Override
    public void onFaceUnavailable() {
        System.out.println("##onFaceUnavailable");
    }

    @Override
    public void onVoiceUnavailable() {
        System.out.println("##onVoiceUnavailable");
    }

    /**
     * Among the SDK paths, the last entry ending in voice-tssv-udp_enUS wins, otherwise the first
     * entry is used. Without SDK paths it searches the smma/model asset names by exact match; an
     * empty listing throws on assets[0] and is caught, giving null.
     */
    private String findVoiceModelAsset() {
        String recogModel = null;
        String modelAssetsFolderPaths[] = EzBioSDK.getModelAssetPaths();
        if (modelAssetsFolderPaths != null) {
            recogModel = modelAssetsFolderPaths[0];

            for (String assetFolderName : modelAssetsFolderPaths) {
                if (assetFolderName.endsWith("voice-tssv-udp_enUS")) {
                    recogModel = assetFolderName;
                }
            }

        } else {
            try {
                String assets[] = getAssets().list("smma/model");
                recogModel = assets[0];
                for (String assetFolderName : assets) {
                    if (assetFolderName.equals("voice-tssv-udp_enUS")) {
                        recogModel = assetFolderName;
                    }
                }

            } catch (Exception e) {
                return null;
            }
        }
        System.out.println("using " + recogModel + " for voice enrollment");
        return recogModel;
    }


    /**
     * Same search as the voice lookup, matching "combiner" as a suffix in SDK paths and as the
     * exact name among bundled assets.
     */
    private String findCombinerModelAsset() {
        String recogModel = null;
        String modelAssetsFolderPaths[] = EzBioSDK.getModelAssetPaths();
        if (modelAssetsFolderPaths != null) {
            recogModel = modelAssetsFolderPaths[0];

            for (String modelAsset : modelAssetsFolderPaths) {
                if (modelAsset.endsWith("combiner")) {
                    recogModel = modelAsset;
                }
            }

        } else {
            try {
                String assets[] = getAssets().list("smma/model");
                recogModel = assets[0];
                for (String assetName : assets) {
                    if (assetName.equals("combiner")) {
                        recogModel = assetName;
                    }
                }

            } catch (Exception e) {
                return null;
            }
        }
        System.out.println("using " + recogModel + " for face&voice enrollment");
        return recogModel;
    }


    /**
     * Matches "face-pnn" anywhere in the name in both branches; the last match wins, and the first
     * entry is used when nothing matches.
     */
    private String findFaceModelAsset() {
        String recogModel = null;
        String modelAssetsFolderPaths[] = EzBioSDK.getModelAssetPaths();
        if (modelAssetsFolderPaths != null) {
            recogModel = modelAssetsFolderPaths[0];

            for (String modelAssetFolder : modelAssetsFolderPaths) {
                if (modelAssetFolder.contains("face-pnn")) {
                    recogModel = modelAssetFolder;
                }
            }

        } else {
            try {
                String assets[] = getAssets().list("smma/model");
                recogModel = assets[0];
                for (String assetName : assets) {
                    if (assetName.contains("face-pnn")) {
                        recogModel = assetName;
                    }
                }

            } catch (Exception e) {
                return null;
            }
        }
        System.out.println("using " + recogModel + " for face enrollment");
        return recogModel;
    }


    /**
     * Same pattern as the face lookup with "face-liveness".
     */
    private String findLivenessModelAsset() {
        String recogModel = null;
        String modelAssetsFolderPaths[] = EzBioSDK.getModelAssetPaths();
        if (modelAssetsFolderPaths != null) {
            recogModel = modelAssetsFolderPaths[0];

            for (String modelAssetFolder : modelAssetsFolderPaths) {
                if (modelAssetFolder.contains("face-liveness")) {
                    recogModel = modelAssetFolder;
                }
            }

        } else {
            try {
                String assets[] = getAssets().list("smma/model");
                recogModel = assets[0];
                for (String assetName : assets) {
                    if (assetName.contains("face-liveness")) {
                        recogModel = assetName;
                    }
                }

            } catch (Exception e) {
                return null;
            }
        }
        System.out.println("==> getInitialFaceModelAsset:: returning " + recogModel);
        return recogModel;
    }

    /**
     * Each reason maps to a string resource looked up by name; null and any reason not listed get
     * enroll_error.
     */
    String getExitMessage(ExitReason reason) {
        if (reason == null) {
            int resID = ResourceUtil.getResourceID(getResources(), getPackageName(), "enroll_error", "string");
            return getString(resID);
        }
        switch (reason) {
            case Completed:
                return getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "enroll_complete", "string"));
            case TimedOut:
                return getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "enroll_timeout", "string"));
            case Aborted:
                return getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "enroll_aborted", "string"));
            default:
                return getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "enroll_error", "string"));
        }
    }

    // determine which models to use based on enrolling mode.
    protected String[] getAvailableModelAssets() {
        // Every add goes to index 0, so the final order reverses the checks: modes 3 gives [voice,
        // face, combiner], modes 2 gives [face] and modes 1 gives [voice].
        ArrayList<String> modelAssets = new ArrayList<String>();

        // handle combination mode modelOption = 3
        if (getModes() == 3) {
            modelAssets.add(0, findCombinerModelAsset());
        }

        // face modelOption = 2
        if ((getModes() & 2) == 2) {
            modelAssets.add(0, getFaceModelAsset());
        }

        // voice modelOption = 1
        if ((getModes() & 1) == 1) {
            modelAssets.add(0, getVoiceModelAsset());
        }

        // debug printout
        for (String aName : modelAssets) {
            System.out.println(">> using model asset " + aName + " for enrollment");
        }

        return modelAssets.toArray(new String[modelAssets.size()]);
    }

    /**
     * Combined mode shows one fixed prompt. Other modes post the runnable at once and repeat every
     * 2.5 s: command_1 at 0 s, then 2, 3, 4 and the default command, and at 12.5 s the enrolling
     * prompt, after which it stops.
     */
    private void startFaceInstructionsTimer() {
        if ( modes == 3) {
            faceInstructions =  getString(ResourceUtil.getResourceID(getResources(), getPackageName(),  "face_enrolling_prompt", "string"));
        } else {
            // change instructions every 2.5 seconds to something helpful
            instructionsRunnable = new Runnable() {
                int step = 0;

                @Override
                public void run() {
                    step++;
                    if (updateFaceOnlyInstructions(step)) {
                        // repeat
                        handler.postDelayed(this, 2500);
                    }
                }
            };

            handler.post(instructionsRunnable);
        }
    }

    /**
     * Returns true to have the runnable scheduled again; steps 1 to 5 set commands, and any later
     * step sets the final prompt and returns false.
     */
    private boolean updateFaceOnlyInstructions(int step) {
        switch(step) {
            case 1: faceInstructions = getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "face_only_enroll_command_1", "string")); break;
            case 2: faceInstructions = getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "face_only_enroll_command_2", "string")); break;
            case 3: faceInstructions = getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "face_only_enroll_command_3", "string")); break;
            case 4: faceInstructions = getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "face_only_enroll_command_4", "string")); break;
            case 5:
                faceInstructions = getString(ResourceUtil.getResourceID(getResources(),
                        getPackageName(), "face_only_enroll_command_default",
                        "string"));
                break;
            default:
                faceInstructions = getString(ResourceUtil.getResourceID(getResources(),
                getPackageName(), "face_enrolling_prompt", "string"));
                return false;
        }
        return true;
    }

    /**
     * Saves the whole window as a quality-100 JPEG in enrollmentImage/<userId>_image.jpg,
     * replacing any earlier file; failures are only logged.
     */
    private void captureScreenshot() {

        try {
            final String fileName = userId + "_image.jpg";
            File dir = getFilesDir();
            final File imageDir = new File(dir, "enrollmentImage");
            if (!imageDir.exists() ) {
                imageDir.mkdir();
            }

            final File f = new File(imageDir, fileName);

            if(f.exists() && f.isFile()) {
                f.delete();
            }

            final View v1 = getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);
            final Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);
            final FileOutputStream fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

        } catch (Exception e) {
            EzBioSDK.log(EzBioSDK.LOG.ERROR, "Error capturing screenshot, " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called by EnrollmentTask when a session did not complete; errors are ignored.
     */
    final void deleteEnrollmentImage(String userIid) {
        try {
            final String fileName = userIid + "_image.bmp";
            File dir = getFilesDir();

            final File imageDir = new File(dir, "enrollmentImage");
            final File f = imageDir.exists()?  new File(imageDir, fileName) : null;
            if(  f != null && f.exists() && f.isFile()) {
                f.delete();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs on the EnrollmentTask background thread. It takes the log folder with the greatest
     * name, picks the middle image by sorted name, reads it whole, and writes it plain or
     * encrypted to enrollmentImage/<userId>_image.bmp only if it holds at most one face.
     */
    final void saveEnrollmentImage() {
        System.out.println(">>> saveEnrollmentImage enters... ");
        moreThan1FaceFound = false;

        File logFolder = SmmaParams.getDefaultLogDir(this);
        System.out.println(">>> logFolder " + logFolder.getAbsolutePath());

        File[] files = logFolder.listFiles();
        System.out.println(">>> unsorted logs folder list...");
        for( File f : files) {
            System.out.println(">>> [" + f.getName() + "]");
        }

        // Starts from the last entry in listing order; with more than one folder, the entry with
        // the lexicographically greatest name replaces it.
        File lastLog = (files.length > 1) ? files[files.length -1] : files[files.length-1];
        if (files.length > 1) {
            SortedSet<String> sset = new TreeSet<String>();
            for( File f : files) {
                sset.add(f.getName());
            }
            System.out.println(">>> sorted file name set " + sset);
            String lastLogFolderName = sset.last();

            for (File f : files) {
                if (f.getName().equals(lastLogFolderName)) {
                    lastLog = f;
                    break;
                }
            }
        }

        System.out.println(">>> using log folder,  " + lastLog.getName());

        File imagesFolder = new File(lastLog, "images");
        System.out.println(">>> images folder exists ? " + imagesFolder.exists() );
        System.out.println(">>> images folder isDirectory ? " + imagesFolder.isDirectory());

        if (imagesFolder.exists() && imagesFolder.isDirectory()) {
            File[] imageFiles = imagesFolder.listFiles();
            SortedSet<String> imgFileNames = new TreeSet<String>();
            for( File imgFile : imageFiles) {
                System.out.println(">>> imageFile [" + imgFile.getName() + "]");
                imgFileNames.add(imgFile.getName());
            }
            String first = imgFileNames.first();
            String[] imgFiles = imgFileNames.toArray(new String[0]);
            // use the middle image of the session
            String middle =  imgFiles[imgFiles.length/2];

            File enrolledImageFile = null;
            // Maps the chosen name back to its File object.
            for (File imgFile : imageFiles) {
                if (imgFile.getName().equals(middle)) {
                    enrolledImageFile = imgFile;
                    break;
                }
            }
            FileInputStream fis = null;
            FileOutputStream fosRaw = null;
            File f = null;
            boolean imageSaved = false;
            try {
                System.out.println(">>> saving Bitmap... " + enrolledImageFile.getName());

                final String fileName = userId + "_image.bmp";
                File dir = getFilesDir();
                final File imgDir = new File(dir, "enrollmentImage");
                if ( !imgDir.exists()) {
                    imgDir.mkdir();
                    System.out.println(">> created folder " + imgDir.getName());
                }

                f = new File(imgDir, fileName);
                fis =  new FileInputStream(enrolledImageFile);
                fosRaw =  new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                ByteArrayOutputStream baosRaw = new ByteArrayOutputStream();

                while( (bytesRead = fis.read(buffer)) > -1) {
                    baosRaw.write(buffer, 0, bytesRead);
                }

                final byte[] rawImgData = baosRaw.toByteArray();

                // block image capture if more than one face is detected
                moreThan1FaceFound = BitmapUtil.hasMoreThanOneFaceInImage(this, rawImgData);

                if (!moreThan1FaceFound) {
                    //check if encryption is enabled
                    if (EzBioSDK.isEnrollmentEcryptionEnabled()) {
                        // encrypt the image data with the package image key alias
                        Encryptor encryptor = Encryptor.getInstance(this);
                        // The image uses a per-package image alias, not the alias extra that
                        // encryptEnrollmentFile uses.
                        String imgKeyAlias = getPackageName() + "_image_keystore";
                        byte[] etData = encryptor.encryptDataToBytes(rawImgData, imgKeyAlias, "imgid2");
                        fosRaw.write(etData);
                    } else {
                        fosRaw.write(rawImgData);
                    }
                    fosRaw.flush();
                    fosRaw.close();
                    fis.close();
                    imageSaved = true;
                }

                // The log folder was kept only to extract this image, so it is removed unless
                // logging was on before the session.
                if ( ! loggingWasEnabled) {
                    deleteRecursively(lastLog);
                }

            } catch (Exception e) {
                System.out.println(">>> Error saving bitmap.. " + e.getMessage());
                e.printStackTrace();
                EzBioSDK.log(EzBioSDK.LOG.ERROR, "Error capturing image " + e.getMessage());
            } finally {
                // Covers the exception paths; on success the streams were already closed, and
                // closing them again here does no harm.
                IOUtils.closeQuietly(fis);
                IOUtils.closeQuietly(fosRaw);
                // Not saved means multiple faces or an exception, so the empty or partial output
                // file is deleted.
                if (!imageSaved && f != null && f.exists()) {
                    f.delete();
                }
            }
        } else {
            System.out.println(">>> couldn'n enter images folder...");
        }
    }

    /**
     * Depth first: children are removed before their folder, because a folder must be empty to be
     * deleted. The result reflects only the top entry, and a path that is neither a file nor a
     * folder gives false.
     */
    private boolean deleteRecursively(File f) {
        boolean result = false;
        if (f.isFile()) {
            result = f.delete();

        } else if (f.isDirectory()) {
            System.out.println("======== doDeepDelete detected a folder.. processing");
            String fname = f.getName();
            File[] fsList = f.listFiles();
            for (File fdt : fsList) {
                deleteRecursively(fdt);
            }
            result = f.delete();
            System.out.println("======== doDeepDelete deleted folder " + fname + " ?" + result);
        }
        return result;
    }


    /**
     * Reads enrollments/<userId><modes>, encrypts it with the alias extra, and writes the same
     * name plus ".dat". The plain file is deleted only after that write completes. An empty file
     * writes nothing and reports nothing. Runs on the EnrollmentTask background thread; a failure
     * is kept in encryptionError for EnrollmentTask to report as -8.
     */
    final void encryptEnrollmentFile() {
        encryptionError = null;
        File eFile = new File( new File(SmmaParams.getDefaultEnrollPath(this),"enrollments"), userId + modes);
        // For the default user in combined mode this gives user3.dat beside user3.
        File encryptedEnrollFile = new File( new File(SmmaParams.getDefaultEnrollPath(this),"enrollments"), userId + modes + ".dat");
        try {
            Encryptor encryptor = Encryptor.getInstance(this);
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            FileInputStream eeFis =  new FileInputStream(eFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while( (bytesRead = eeFis.read(buffer)) > -1) {
                baos.write(buffer, 0, bytesRead);
            }

            eeFis.close();

            byte[] rawData = baos.toByteArray();

            System.out.println(">> enrollment raw byte len: " + rawData.length);

            // An empty file skips encryption, so encryptionError stays null and the plain file is
            // kept.
            if (rawData != null && rawData.length > 0) {

                byte[] encryptedData = encryptor.encryptDataToBytes(
                        rawData,
                        alias,
                        "enid1");

                if (encryptedData != null && encryptedData.length > 0) {
                    System.out.println(">>encrypted data size " + encryptedData.length);
                    FileOutputStream encryptedEnrollmentStream = new FileOutputStream(encryptedEnrollFile);
                    encryptedEnrollmentStream.write(encryptedData);
                    encryptedEnrollmentStream.flush();
                    encryptedEnrollmentStream.close();
                    deleteRecursively(eFile);
                    System.out.println(">>encryption process completed...");

                } else {
                    System.out.println(">>Encryption error during enrollment, encrypted data is null.");
                    encryptionError = "Encryption error during enrollment, encrypted data is null.";
                }
            }
        } catch (Exception e) {
            System.out.println(">>Encryption error during enrollment, " + e.getMessage());
            // This also catches a missing plain file, which then reaches the callback as -8.
            encryptionError = "Encryption error during enrollment " + e.getMessage();

        }
    }


    /**
     * The session's init, load, pause and start events need no handling here.
     */
    @Override
    public void onRecognitionSessionInit(EnrollParams params) {

    }

    @Override
    public void onRecognitionSessionLoaded(EnrollParams params, MultiEnroller plugin) {

    }

    @Override
    public void onRecognitionSessionPaused() {

    }

    @Override
    public void onRecognitionSessionStarted(EnrollParams params, MultiEnroller plugin) {

    }
}
