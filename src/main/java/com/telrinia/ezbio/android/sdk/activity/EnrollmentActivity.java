/*
 * Runs one biometric enrollment session on top of the wizard base activity and reports its outcome
 * through a static callback. onCreate checks SDK state, enrollment type, user id and intent
 * extras, resolves model assets, then calls startEnrollment, which builds EnrollParams, prepares
 * the per-user enrollment file and registers a one-shot local broadcast receiver for the session
 * result. That receiver passes the result to enrollmentDone, whose background task saves the face
 * image, may encrypt the enrollment and records the user. It then picks the final code on the UI
 * thread and finishes the activity. The fields moreThan1FaceFound and encryptionError carry
 * background outcomes to that completion step.
 */
package com.telrinia.ezbio.android.sdk.activity;

import com.telrinia.ezbio.android.sdk.constants.Constants;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.Toast;

import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.ezbio.android.sdk.utils.Encryptor;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.activity.EnrollWizardActivity;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.dataprovider.ImageDataProvider;
import com.veldenia.util.BitmapUtil;
import com.veldenia.util.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class EnrollmentActivity
        extends EnrollWizardActivity
{

    /**
     * Single-method listener for the final outcome; the codes passed in this class are 0 for
     * success, -1 for failure or bad arguments, -5 for an uninitialized SDK or more than one face,
     * and -8 for an encryption error.
     */
    public interface EnrollmentActivityCallback {
        public abstract void onEnrollmentDone(int result, String message);

    }
    /**
     * Set by saveEnrollmentImage on the background thread and read in onSaveFinished; when true,
     * the stored enrollment is deleted and -5 is reported instead of the session result.
     */
    protected boolean moreThan1FaceFound;
    /**
     * Set on the background thread by encryptEnrollment and read in onPostExecute on the UI
     * thread.
     */
    private String encryptionError;
    /**
     * Created on the UI thread when a successful session is being saved, and dismissed in
     * onSaveFinished.
     */
    ProgressDialog progressDialog = null;
    /**
     * Written on session start; sessionEndMillis is written both when the session finishes and
     * when the result broadcast arrives.
     */
    private long sessionStartMillis;
    private long sessionEndMillis;
    /**
     * Static, so one listener is shared by every instance of this activity and must be registered
     * before launch; the completion path reports through it.
     */
    private static EnrollmentActivityCallback enrollmentCallback;
    /**
     * Used as given, or kept as this default when the extra is null or empty, and it forms the
     * enrollment and image file names, e.g. "user3".
     */
    private String userId = "user";
    // 1 = voice, 2 = face, 3 = voice and face
    private int enrollmentModes = 3;
    private String faceModelAsset = "";
    private String livenessModelAsset = "";
    private String voiceModelAsset = "";
    /**
     * Holds the SDK logging flag as it was before startEnrollment forced logging on for face
     * modes, so it can be restored and the log images removed afterwards.
     */
    private boolean loggingWasEnabled;
    /**
     * A non-empty alias makes enrollmentDone encrypt the stored enrollment with it as the key
     * argument.
     */
    private String alias;
    /**
     * Minimum and default session timeout in milliseconds; onCreate raises any smaller requested
     * value to this.
     */
    private int enrollTimeoutMs = 15000;
    private int enrollmentType;
    private int cameraFacing;

    /**
     * Records the end time. The result is reported once, by the receiver that startEnrollment
     * registers for the session's result broadcast.
     */
    @Override
    public void onRecognitionSessionFinished(ExitReason exitReason, MultiEnroller enroller) {
        super.onRecognitionSessionFinished(exitReason, enroller);

        sessionEndMillis = System.currentTimeMillis();
    }

    /**
     * Logs and throws IllegalArgumentException on null, leaving any previously registered listener
     * in place.
     */
    public static void setEnrollmentCallback(EnrollmentActivityCallback  callback) throws Exception {
        if(callback == null){
            EzBioSDK.log(EzBioSDK.LOG.ERROR, "Null EnrollmentActivityCallback parameter passed to setEnrollmentCallback");
            throw new IllegalArgumentException("Null EnrollmentActivityCallback parameter");
        }
        enrollmentCallback = callback;
    }

    private int getEnrollmentModes() {
        return enrollmentModes;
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
     * Every rejection path calls super.onCreate first and then reports through enrollmentDone or a
     * toast, so the activity is fully created before it finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(! EzBioSDK.isSDKInitialized()) {
            EzBioSDK.log(EzBioSDK.LOG.ERROR,"Attempted to start enrollment when EzBioSDK is not initialized.");
            super.onCreate(savedInstanceState);
            enrollmentDone(-5, "EzBioSDK not initialized");
            return;
        }

        // 8960 = face, 8961 = voice and face, 8962 = voice
        enrollmentType = getIntent().getIntExtra("enrollment_type", Constants.ENROLL_FACE_AND_VOICE);

        // Maps the type extra to the mode bitmask; with the default type, enrollmentModes keeps
        // its initial value of 3.
        if(enrollmentType == Constants.ENROLL_FACE_ONLY){
            enrollmentModes = 2;
        }
        if(enrollmentType == Constants.ENROLL_VOICE_ONLY){
            enrollmentModes = 1;
        }
        // Any type outside the three constants is rejected, and the user sees a toast only when no
        // listener has been registered.
        if((enrollmentType != Constants.ENROLL_FACE_AND_VOICE) &&
           (enrollmentType != Constants.ENROLL_FACE_ONLY) &&
           (enrollmentType != Constants.ENROLL_VOICE_ONLY)){
            EzBioSDK.log(EzBioSDK.LOG.ERROR,"Invalid enrollment mode argument passed to EnrollmentActivity");
            super.onCreate(savedInstanceState);
            if(enrollmentCallback != null){
                enrollmentDone(-1, getExitMessage(ExitReason.Error));
            }else{
                Toast.makeText(this, "Invalid enrollment mode argument passed to EnrollmentActivity", Toast.LENGTH_LONG).show();
                finish();
            }
            return;
        }


        EzBioSDK.log(EzBioSDK.LOG.INFO,"Starting enrollment with options [" + enrollmentType + "]");
        System.out.println("@@@@@@@@@@@@@@ enrollmentActivity enrollment option ["+enrollmentModes+"]");
        String userid = getIntent().getStringExtra("user_id");
        // An empty string is treated like a missing extra, so both fall back to the default id.
        if(userid != null && userid.length() > 0){
            userId = userid;
        }else{
            EzBioSDK.log(EzBioSDK.LOG.INFO,"Received null or empty userid, using default id user");
        }
        // A requested 10000 ms becomes 15000, while 20000 is kept.
        enrollTimeoutMs = getIntent().getIntExtra("enroll_timeout", 15000);
        if(enrollTimeoutMs < 15000) {
            enrollTimeoutMs = 15000;
        }
        System.out.println("@@@@@@@@@@@@@@ enrollmentActivity userID ["+userId+"]");
        EzBioSDK.log(EzBioSDK.LOG.INFO,"Received userid [" + userId+ "]");
        // Rejects user ids whose enrollment or image file would resolve outside its folder, for
        // example "../x", before any file is created from them.
        File userEnrollDirectory = new File(SmmaParams.getDefaultEnrollPath(this), "enrollments");
        File userImageDirectory = new File(getFilesDir(), "enrollmentImage");
        if (!isInsideFolder(userEnrollDirectory, new File(userEnrollDirectory, userId + enrollmentModes + ".dat"))
                || !isInsideFolder(userEnrollDirectory, new File(userEnrollDirectory, userId + enrollmentModes))
                || !isInsideFolder(userImageDirectory, new File(userImageDirectory, userId + "_image.bmp"))) {
            EzBioSDK.log(EzBioSDK.LOG.ERROR,"Invalid userid argument passed to EnrollmentActivity");
            super.onCreate(savedInstanceState);
            enrollmentDone(-1, getExitMessage(ExitReason.Error));
            return;
        }
        // May be null; enrollmentDone encrypts only when the alias is non-empty.
        alias = getIntent().getStringExtra("alias");

        // only 0 and 1 are accepted, anything else falls back to 1
        cameraFacing = getIntent().getIntExtra("camera_facing", 1);
        ImageDataProvider.setCameraFacing((cameraFacing == 0 || cameraFacing == 1) ? cameraFacing : 1);

        // The model assets are resolved before startEnrollment, because getAvailableModelAssets
        // reads these fields while it builds the params.
        if(EzBioSDK.isSDKInitialized()){
            setVoiceModelAsset(findVoiceAsset());
            setFaceModelAsset(findFaceAsset());
            setLivenessModelAsset(findLivenessAsset());
            startEnrollment();
        }

        // Runs after startEnrollment, so the EnrollParams extra and the result receiver are
        // already in place when the base class is created.
        super.onCreate(savedInstanceState);
    }

    /**
     * With SDK-supplied paths, starts from the first entry and keeps the last one ending with the
     * voice model suffix; otherwise it scans the bundled "smma/model" asset names for an exact
     * match. Any exception in the fallback yields null.
     */
    private String findVoiceAsset(){
        String[] assets = EzBioSDK.getModelAssetPaths();
        String modelName = null;
        if(assets != null){
            modelName = assets[0];
            for(String asset : assets){
                if(asset.endsWith("voice-tssv-udp_enUS")){
                    modelName = asset;
                }
            }
            return modelName;
        }else {
            try {
                assets = getAssets().list("smma/model");

                modelName = assets[0];

                for (String asset : assets) {
                    if (asset.equals("voice-tssv-udp_enUS")) {
                        modelName = asset;
                    }
                }

                return modelName;
            } catch (Exception e) {

            }
        }


        return null;
    }

    /**
     * Same search as findVoiceAsset but for the combiner model, which getAvailableModelAssets adds
     * only for the combined voice-and-face mode.
     */
    private String findCombinerAsset(){
        String[] assets = EzBioSDK.getModelAssetPaths();
        String modelName = null;
        if(assets != null){
            modelName = assets[0];
            for(String asset : assets){
                if(asset.endsWith("combiner")){
                    modelName = asset;
                }
            }
            return modelName;
        }else {
            try {
                assets = getAssets().list("smma/model");

                modelName = assets[0];

                for (String asset : assets) {
                    if (asset.equals("combiner")) {
                        modelName = asset;
                    }
                }

                return modelName;
            } catch (Exception e) {

            }
        }


        return null;
    }

    /**
     * Unlike the voice and combiner searches, both branches match by substring, so a path such as
     * "models/face-pnn-v2" is selected when present.
     */
    private String findFaceAsset(){
        String[] assets = EzBioSDK.getModelAssetPaths();
        String modelName = null;
        if(assets != null){
            modelName = assets[0];
            for(String asset : assets){
                if(asset.contains("face-pnn")){
                    modelName = asset;
                }
            }
            return modelName;
        }else {
            try {
                assets = getAssets().list("smma/model");

                modelName = assets[0];

                for (String asset : assets) {
                    if (asset.contains("face-pnn")) {
                        modelName = asset;
                    }
                }

                return modelName;
            } catch (Exception e) {

            }
        }


        return null;
    }

    /**
     * Substring search for the liveness model; with no match the first listed asset is returned,
     * and null only when the bundled listing throws.
     */
    private String findLivenessAsset(){
        String[] assets = EzBioSDK.getModelAssetPaths();
        String modelName = null;
        if(assets != null){
            modelName = assets[0];
            for(String asset : assets){
                if(asset.contains("face-liveness")){
                    modelName = asset;
                }
            }
            return modelName;
        }else {
            try {
                assets = getAssets().list("smma/model");

                modelName = assets[0];

                for (String asset : assets) {
                    if (asset.contains("face-liveness")) {
                        modelName = asset;
                    }
                }

                return modelName;
            } catch (Exception e) {

            }
        }


        return null;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the session parameters, ensures a plain enrollment file exists for this user and
     * mode, stores the params in the launching intent, and registers the receiver that turns the
     * session result into an enrollmentDone call.
     */
    private void startEnrollment() {
        EnrollParams params = new EnrollParams(this);

        // no encryptor
        params.setEncryptor(null);

        // pass in user info and other options
        params.setUserId(userId);
        params.setModes(enrollmentModes);
        params.setTimeoutMS(enrollTimeoutMs);

        // model assets for the selected modes
        params.setModelAssets(getAvailableModelAssets());

        params.setAuthStatePath(null);

        // is logging enabled?
        loggingWasEnabled = EzBioSDK.isLoggingEnabled();
        // if logging was not requested, it is disabled again at the end of enrollment with face
        // and the log data images are deleted

        if (enrollmentModes != 1) {
            //we need to enable logging in order to save image, if not used in voice-only enrollment
            EzBioSDK.setLoggingEnabled(true);
        }
        // For face modes logging is on at this point, so the session writes its log folders here;
        // saveEnrollmentImage later takes the captured face image from them.
        params.setLogDir(EzBioSDK.isLoggingEnabled() ? SmmaParams.getDefaultLogDir(this) : null);

        // turn off media storage for this activity
        params.setMediaStore(null);


        // create the enrollment file if there is no plain or encrypted enrollment for this user and mode yet
        File enrollDirectory = new File(SmmaParams.getDefaultEnrollPath(this), "enrollments");
        // The plain file is named user id plus mode, e.g. "user3", and the encrypted copy adds
        // ".dat", e.g. "user3.dat".
        File enroll = new File(enrollDirectory, userId + enrollmentModes);
        File encryptedEnroll = new File(enrollDirectory, userId + enrollmentModes + ".dat");
        if (enroll.exists() || encryptedEnroll.exists()) {
            System.out.println("enrollment exists for " + userId + "," + enrollmentModes);
            EzBioSDK.log(EzBioSDK.LOG.INFO,"enrollment exists for " + userId + "," + enrollmentModes);
        } else {
            // mkdir creates only the last folder level, and its result is not checked, so a
            // failure surfaces later as the createNewFile exception.
            if (!enrollDirectory.exists() || (enrollDirectory.exists() && !enrollDirectory.isDirectory())) {
                System.out.println("EnrollmentActivity, directory enrollments doesn't exist, creating...");
                EzBioSDK.log(EzBioSDK.LOG.INFO,"EnrollmentActivity, directory enrollments doesn't exist, creating...");
                enrollDirectory.mkdir();
            }
            System.out.println("EnrollmentActivity, fresh enrollment for " + userId + "," + enrollmentModes);
            EzBioSDK.log(EzBioSDK.LOG.INFO,"EnrollmentActivity, fresh enrollment for " + userId + "," + enrollmentModes);
            try {
                // A failure here is logged and the session still starts with a store pointing at
                // this file.
                enroll.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("Exception creating enrollment file for " + userId + "," + enrollmentModes + e.getMessage());
                EzBioSDK.log(EzBioSDK.LOG.ERROR,"Exception creating enrollment file for " + userId + "," + enrollmentModes + e.getMessage());
            }
        }
        // The store always points at the plain file, even when only the encrypted ".dat" copy
        // exists.
        params.setEnrollmentStore(new FileEnrollmentStore(enroll));
        params.setLiveness(EzBioSDK.getEnrollmentLiveness());
        getIntent().putExtra(EnrollParams.FIELD_NAME, params);

        // listen for the session result broadcast
        IntentFilter filter = new IntentFilter(params.getBroadcastName());
        // Receiver for the result broadcast named by the params; it is the path that calls
        // enrollmentDone after a normal session.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            System.out.println(">> received callback...");
                            // Unregister for the result broadcast when a result is received
                            LocalBroadcastManager.getInstance(EnrollmentActivity.this).unregisterReceiver(this);
                            RecognizerSessionResult mwResult = intent.
                                    getParcelableExtra(RecognizerSessionResult.FIELD_NAME);
                            if (mwResult != null) {
                                ExitReason reason = mwResult.getExitReason();

                                sessionEndMillis = System.currentTimeMillis();

                                // Only a Completed exit counts as success (0); TimedOut, Aborted
                                // and the other reasons all map to -1.
                                int result = (reason == ExitReason.Completed) ? 0 : -1;

                                System.out.println(">> calling enrollmentDone from receiver with [" + result + "]");
                                enrollmentDone(result, getExitMessage(reason));

                            }
                        }
                    }
                },
                filter);
    }

    /**
     * Reads an ExitReason from the "exitReason" extra; with no intent the reason stays None, so
     * the result is -1 with the generic error message.
     */
    private void onEnrollResult(Intent data) {
        System.out.println("EnrollmentActivity onEnrollResult ");
        ExitReason reason = ExitReason.None;
        if (data != null) {
            reason = (ExitReason) data.getSerializableExtra("exitReason");
        }

        int result = (reason == ExitReason.Completed) ? 0 : -1;

        enrollmentDone(result, getExitMessage(reason));
    }

    /**
     * Looks up string resources by name at runtime; a null or unlisted reason falls back to the
     * "enroll_error" string.
     */
    String getExitMessage(ExitReason reason) {
        if (reason == null)
           return getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "enroll_error", "string"));
        switch(reason) {
            case Completed: return getString(ResourceUtil.getResourceID(getResources(), getPackageName(), "enroll_complete", "string"));
            case TimedOut: return getString(ResourceUtil.getResourceID(getResources(),getPackageName(),"enroll_timeout","string"));
            case Aborted: return getString(ResourceUtil.getResourceID(getResources(),getPackageName(),"enroll_aborted","string"));
            default: return getString(ResourceUtil.getResourceID(getResources(),getPackageName(),"enroll_error","string"));
        }
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }
    /**
     * Each asset is inserted at index 0, so the final order is reversed from the add order: mode 3
     * gives voice, face, combiner; mode 2 gives face only; mode 1 gives voice only.
     */
    protected String[] getAvailableModelAssets() {
        // these will be our inputs
        ArrayList<String> mModelAssets = new ArrayList<String>();

        // The combiner is added only when both bits are set, i.e. mode 3.
        if (getEnrollmentModes() == 3) {

                mModelAssets.add(0, findCombinerAsset());

        }

        if ((getEnrollmentModes() & 2) == 2) {
                mModelAssets.add(0, getFaceModelAsset());
        }
        if ((getEnrollmentModes() & 1) == 1)
            mModelAssets.add(0, getVoiceModelAsset());

        for(String modelAsset : mModelAssets){
            System.out.println(">> using model asset "+ modelAsset + " for enrollment");
            EzBioSDK.log(EzBioSDK.LOG.INFO,">> using model asset "+ modelAsset + " for enrollment");
        }

        return mModelAssets.toArray(new String[mModelAssets.size()]);
    }

    /**
     * Resets the background flags, then runs the saving work off the UI thread; onPostExecute
     * decides the code that reaches the listener and finishes the activity.
     */
    public void enrollmentDone(final int result, final String message){
        System.out.println(">> enrollmentDone enters.. " + result + ", " + message);
        moreThan1FaceFound = false;
        // Clearing both flags first keeps a previous call's outcome from overriding this result.
        encryptionError = null;

        // The code treats -1 as an id that was not found, and then uses the English fallback texts
        // below.
        final int titleResId = ResourceUtil.getResourceID(getResources(), getPackageName(), "enrollment_complete_title", "string");
        final int textResId = ResourceUtil.getResourceID(getResources(), getPackageName(), "enrollment_complete_text", "string");



        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                EzBioSDK.log(EzBioSDK.LOG.INFO, "Calling onEnrollmentDone with result [" + result + "] and message ["+message +"]");
                // Only a successful session shows the dialog, saves the image and encrypts; any
                // other result just removes the user's stored image.
                if (result == 0) {


                    //show progress dialog
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String title;
                            String text;
                            if(titleResId != -1){
                                title = getString(titleResId);
                            }else{
                                title = "Enrollment Completed";
                            }


                            if(textResId != -1){
                                text = getString(textResId);
                            }else{
                                text = "Saving Enrollment, please wait...";
                            }

                            progressDialog = ProgressDialog.show(EnrollmentActivity.this, title,
                                    text, true);
                        }
                    });


                    System.out.println(">>> got result 0... " +enrollmentModes);
                    //if image(face) has been captured
                    if (enrollmentModes != 1) {

                        saveEnrollmentImage();
                        // Restores the logging flag that startEnrollment forced on, using the
                        // value captured before that.
                        if (!loggingWasEnabled)
                            EzBioSDK.setLoggingEnabled(false);
                    }

                    if (alias != null && alias.length() > 0) {
                        System.out.println(">> alias found for enrollment....");
                        encryptEnrollment();
                    }
                } else{
                    // Runs on every non-zero result, so a failed enrollment leaves no image file
                    // for this user.
                    deleteEnrollmentImage(userId);
                }


                // Runs for every result, storing the Base64 of the user id bytes in the
                // "enrolledUsers" preferences under the user id key.
                saveEnrolledUser(userId, userId.getBytes());

                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // onPostExecute runs on the UI thread, so the posted dismiss below runs at once
                // rather than being queued.
                onSaveFinished(unused);

            }

            protected void onSaveFinished(Void unused) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // dismiss throws IllegalArgumentException when the dialog's window is
                            // already gone, and that case is only logged.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (IllegalArgumentException e) {
                            System.out.println(">> dismissing progress dialog " + e.getMessage());
                        }
                    }
                });


                // Checked before the encryption error, so when both are set the listener gets -5.
                if(moreThan1FaceFound){
                    try{
                        // Mode 2 maps to the face-only type, and mode 3 to face and voice; mode 1
                        // never sets the flag because no image is checked.
                        int mode = enrollmentModes == 2 ? Constants.ENROLL_FACE_ONLY : Constants.ENROLL_FACE_AND_VOICE;
                        // The -5 report comes from the delete callback, or from either catch block
                        // if deleteUser throws.
                        EzBioSDK.deleteUser(userId, mode, new EzBioSDK.DeleteUICallback() {
                            @Override
                            public void updateUI(Exception e) {
                                System.out.println(">> deleted enrollment after detecting > 1 face in enrollment");
                                enrollmentCallback.onEnrollmentDone(-5, "More than one face detected in enrollment");
                            }
                        });


                    }catch (IllegalArgumentException e) {
                        System.out.println(">> IllegalArgumentException deleting enrollment after detecting > 1 face in enrollment " + e.getMessage());
                        e.printStackTrace();
                        enrollmentCallback.onEnrollmentDone(-5, "More than one face detected in enrollment");
                    }catch(Exception e){
                        System.out.println(">> exception deleting enrollment after detecting > 1 face in enrollment " + e.getMessage());
                        e.printStackTrace();
                        enrollmentCallback.onEnrollmentDone(-5, "More than one face detected in enrollment");
                    }
                }else if (encryptionError != null) {
                    enrollmentCallback.onEnrollmentDone(-8, encryptionError);
                }else {
                    enrollmentCallback.onEnrollmentDone(result, message);
                }

                // Runs right after the listener call on the encryption and normal paths, but can
                // run before the delete callback fires on the multi-face path.
                finish();
            }

        }.execute();

    }

    @Override
    public void onRecognitionSessionStarted(EnrollParams nullParams, MultiEnroller nullEnroller) {
        super.onRecognitionSessionStarted(nullParams, nullEnroller);

        sessionStartMillis = System.currentTimeMillis();
    }

    /**
     * Takes the newest session log folder, copies the first image in it, and checks it for more
     * than one face. If only one face is found it writes the image, encrypted when the SDK enables
     * it, to the user's image file, then removes the log folder if logging was not originally on.
     */
    private void saveEnrollmentImage() {
        System.out.println(">>> saveEnrollmentImage enters... ");
        File logFolder = SmmaParams.getDefaultLogDir(this);
        System.out.println(">>> logFolder "+ logFolder.getAbsolutePath());
        File logSubFolder = null;
        File[] logFiles = logFolder.listFiles();
        System.out.println(">>> unsorted logs folder list...");
        for(int i =0; i < logFiles.length; i++) {
            System.out.println(">>> [" + logFiles[i].getName()+"]");
        }
        // Folder names are compared as strings, so among "a" and "b" the folder "b" is used; with
        // one entry the else branch takes it directly.
        if(logFiles.length > 1) {
            // use the log folder with the greatest name
            SortedSet<String> sortedFile = new TreeSet<String>();
            for (int i = 0; i < logFiles.length; i++) {
                sortedFile.add(logFiles[i].getName());
            }
            System.out.println(">>> sorted file name set "+ sortedFile);
            String lastLog = sortedFile.last();
            for(int i =0; i < logFiles.length; i++) {
               if( logFiles[i].getName().equals(lastLog)){
                   logSubFolder = logFiles[i];
                   break;
               }
            }
        } else {
            logSubFolder = logFiles[logFiles.length-1];
        }

        // Without an "images" folder nothing is saved, and only a console message is printed.
        File logImageFolder = new File(logSubFolder, "images");

        if (logImageFolder.exists() && logImageFolder.isDirectory()) {
            File fileToUse = null;
            File[] enrollImages = logImageFolder.listFiles();
            SortedSet<String> sortedFilename = new TreeSet<String>();
            for(int i =0; i <enrollImages.length; i++ ){
                sortedFilename.add(enrollImages[i].getName());
            }
            // The image with the smallest name is used, e.g. "0.bmp" over "1.bmp".
            String fileName = sortedFilename.first();
            for(int i =0; i <enrollImages.length; i++ ){
                if(enrollImages[i].getName().equals(fileName)){
                    fileToUse = enrollImages[i];
                    break;
                }
            }
            try {
                final String fileNameFace = userId+"_image.bmp";
                File root = this.getFilesDir();
                File enrollmentImageFolder = new File(root, "enrollmentImage");
                if(!enrollmentImageFolder.exists()){
                    enrollmentImageFolder.mkdir();
                }

                final File fileFace = new File(enrollmentImageFolder, fileNameFace);
                // Rejects a user id that would place the image outside the folder, and the catch
                // block below logs it.
                if (!isInsideFolder(enrollmentImageFolder, fileFace)) {
                    throw new IOException("Invalid enrollment image path");
                }

                FileInputStream fileInputStream = new FileInputStream(fileToUse);
                ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                int len = 0;
                try {
                    // Copies the file in 1024-byte chunks until read returns -1; the finally block
                    // closes the input even if a read fails.
                    while ((len = fileInputStream.read(buffer)) > -1 ) {
                        bOutputStream.write(buffer, 0, len);
                    }
                } finally {
                    fileInputStream.close();
                }

                byte[] data = bOutputStream.toByteArray();



                // The result is kept in the field so onSaveFinished can delete the enrollment and
                // report -5.
                moreThan1FaceFound = BitmapUtil.hasMoreThanOneFaceInImage(this, data);

                if(!moreThan1FaceFound){
                    byte[] output = data;
                    if(EzBioSDK.isEnrollmentEcryptionEnabled()){
                        Encryptor encryptor = Encryptor.getInstance(this);
                        // The key argument is built from the package name, so each app using this
                        // class gets its own image key entry.
                        byte[] encrypted = encryptor.encryptDataToBytes(data, getPackageName() + "_image_keystore", "imgid2");
                        output = encrypted;
                    }
                    // Overwrites any earlier image for the same user id.
                    FileOutputStream fileOutputStream = new FileOutputStream(fileFace);
                    try {
                        fileOutputStream.write(output);

                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                }



                // The log folder is removed only when logging was off before the session; it is
                // kept even when more than one face was found.
                if(!loggingWasEnabled)
                   deleteRecursively(logSubFolder);
            }catch(Exception e){
                System.out.println(">>> Error saving bitmap.. "+ e.getMessage());
                e.printStackTrace();
                EzBioSDK.log(EzBioSDK.LOG.ERROR, "Error capturing image " + e.getMessage());
            }
        }else{
            System.out.println(">>> couldn'n enter images folder...");
        }
    }

    /**
     * commit writes synchronously, which is acceptable here because this runs inside
     * doInBackground.
     */
    private void saveEnrolledUser(String username, byte[] userid) {
        SharedPreferences prefs = getSharedPreferences("enrolledUsers", Context.MODE_PRIVATE);

        prefs.edit().putString(username, Base64.encodeToString(userid, Base64.DEFAULT)).commit();

    }

    private void deleteEnrollmentImage(String userId) {
        try {
            final String fileNameFace = userId+"_image.bmp";
            File root = this.getFilesDir();
            File enrollmentImageFolder = new File(root, "enrollmentImage");
            if(enrollmentImageFolder.exists()){
                File fileFace = new File(enrollmentImageFolder, fileNameFace);
                // Deletes only a regular file that resolves inside the image folder; any exception
                // is logged, not rethrown.
                if(isInsideFolder(enrollmentImageFolder, fileFace) && fileFace.exists() && fileFace.isFile()){
                    fileFace.delete();
                }
            }
        }catch(Exception e){
            System.out.println("Error deleting enrollment image " + e.getMessage());
            EzBioSDK.log(EzBioSDK.LOG.ERROR,"Error deleting enrollment image " + e.getMessage());
        }

    }

    /**
     * Compares canonical paths, so "../" parts and links are resolved first. The appended
     * separator stops a sibling such as "enrollments2/x" from matching the folder "enrollments";
     * folder "/d/enrollments" with user id "../x" resolves to "/d/x" and returns false, and any
     * IOException also counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes children depth-first because File.delete removes only empty directories; it returns
     * only the top-level delete result, and a path that is neither file nor directory gives false.
     */
    private boolean deleteRecursively(File file) {
        boolean result = false;
        if (file.isFile()) {
            result = file.delete();
        }else if(file.isDirectory()) {
            File[] list = file.listFiles();

            String filename = file.getName();

            for(File f: list){
                deleteRecursively(f);

            }


            result = file.delete();
        }

        return result;
    }

    /**
     * Encrypts the plain enrollment with the alias, writes it to the ".dat" file, then deletes the
     * plain file. Failures are recorded in encryptionError instead of being thrown, so the
     * completion step can report -8.
     */
    private void encryptEnrollment() {
        System.out.println(">> encrypting enrollment....");
        File enrollDirectory = new File(SmmaParams.getDefaultEnrollPath(this), "enrollments");

        File enroll = new File(enrollDirectory, userId + enrollmentModes);
        File encryptedEnroll = new File(enrollDirectory, userId + enrollmentModes + ".dat");

        try{
            // Both paths are checked before any read or write, and a failure is turned into an
            // encryption error by the catch block.
            if (!isInsideFolder(enrollDirectory, enroll) || !isInsideFolder(enrollDirectory, encryptedEnroll)) {
                throw new IOException("Invalid enrollment path");
            }
            Encryptor encryptor = Encryptor.getInstance(this);
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            FileInputStream finput = new FileInputStream(enroll);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len = 0;


            while((len = finput.read(buffer)) > -1){
                bos.write(buffer, 0, len);
            }

            finput.close();

            byte[] rawEnrollment = bos.toByteArray();

            System.out.println(">> enrollment raw byte len: "+rawEnrollment.length);

            // An empty enrollment file returns without setting encryptionError, so the original
            // session result is reported and no ".dat" file is written.
            if(rawEnrollment == null || rawEnrollment.length <= 0)
                return;

            byte[] encrypted = encryptor.encryptDataToBytes(rawEnrollment, alias, "enid1");

            System.out.println(">>encrypted data size " + encrypted.length);
            if(encrypted == null || encrypted.length <= 0)
            {
                System.out.println(">>Encryption error during enrollment, encrypted data is null.");
                encryptionError = "Encryption error during enrollment, encrypted data is null.";
                return;
            }
            // Writes the encrypted bytes over any existing ".dat" file for this user and mode.
            FileOutputStream fOut = new FileOutputStream(encryptedEnroll);

            fOut.write(encrypted);

            fOut.flush();
            fOut.close();



            // The plain file is removed only after the encrypted copy has been written and closed,
            // so an exception earlier leaves the plain enrollment in place.
            deleteRecursively(enroll);

            System.out.println(">>encryption process completed...");
        }catch(Exception e){
            System.out.println(">>Encryption error during enrollment, "+ e.getMessage());
            encryptionError = "Encryption error during enrollment " + e.getMessage();
        }
    }
}
