/*
 * Finishes an enrollment after the session ends. onPreExecute maps the exit reason to 0 or -1. The
 * background step, on success only, shows a progress dialog, saves the face image for face modes,
 * restores logging, encrypts the enrollment when an alias is set, and dismisses the dialog.
 * onPostExecute then reports through the static callback: -5 with a user delete if more than one
 * face was found, otherwise the reason's message or -8 with the encryption error.
 */
package com.telrinia.ezbio.android.sdk.activity;

import com.telrinia.ezbio.android.sdk.constants.Constants;
import android.os.AsyncTask;

import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.util.ResourceUtil;

class EnrollmentTask extends AsyncTask<Void, Void, Boolean> {

    final CustomEnrollmentActivity activity;
    /**
     * Read by DeleteCallback, which reports these values once the delete completes.
     */
    int resultCode = -1;
    String resultMessage = null;
    private final ExitReason reason;

    EnrollmentTask(CustomEnrollmentActivity activity, ExitReason reason) {
        this.activity = activity;
        this.reason = reason;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        return runEnrollmentTask(args);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishEnrollment(result);
    }

    @Override
    protected void onPreExecute() {
        switch (reason) {
            case Completed:
                resultCode = 0;
                break;
            default:
                resultCode = -1;
                break;
        }
    }

    protected Boolean runEnrollmentTask(Void... args) {
        // A session that did not complete saves nothing and removes any stale enrollment image.
        if (resultCode != 0) {
            activity.deleteEnrollmentImage(activity.userId);
            // The Boolean result is not used by finishEnrollment.
            return null;
        }

        System.out.println(">>> got result 0... " + activity.modes);
        int resId = ResourceUtil.getResourceID(activity.getResources(), activity.getPackageName(), "enrollment_complete_title", "string");
        int resId2 = ResourceUtil.getResourceID(activity.getResources(), activity.getPackageName(), "enrollment_complete_text", "string");
        // UI work is posted to the main thread, because this method runs on the background thread.
        activity.runOnUiThread(new ShowProgressRunnable(this, resId, resId2));

        if (activity.modes != 1) {
            activity.saveEnrollmentImage();
            // Logging was forced on in createEnrollParams, so it is turned back off here once the
            // image is saved.
            if (!activity.loggingWasEnabled)
              EzBioSDK.setLoggingEnabled(false);
        }

        if (activity.alias != null && activity.alias.length()>0) {
            System.out.println(">> alias found for enrollment....");
            activity.encryptEnrollmentFile();
        }
        activity.runOnUiThread(new DismissProgressRunnable(this));
        return null;
    }

    protected void finishEnrollment(Boolean result) {

        if (activity.moreThan1FaceFound) {
            resultCode = -5;
            resultMessage = "More than one face detected in enrollment";
            try {
                // Only face modes can reach this, because saveEnrollmentImage, the only method
                // that sets the flag, is skipped for voice-only mode.
                int enrollmentType = activity.modes == 2 ? Constants.ENROLL_FACE_ONLY : Constants.ENROLL_FACE_AND_VOICE;
                // When this call succeeds, the result is reported later from
                // DeleteCallback.updateUI, not here.
                EzBioSDK.deleteUser(activity.userId, enrollmentType, new DeleteCallback(this));
            } catch (IllegalArgumentException e) {
                System.out.println(">> IllegalArgumentException deleting enrollment after detecting > 1 face in enrollment " + e.getMessage());
                e.printStackTrace();

                CustomEnrollmentActivity.callback.onEnrollmentDone(resultCode, resultMessage);
                if (activity.handler != null && activity.instructionsRunnable != null) {
                    activity.handler.removeCallbacks(activity.instructionsRunnable);
                    activity.instructionsRunnable = null;
                }
            } catch (Exception e) {
                System.out.println(">> exception deleting enrollment after detecting > 1 face in enrollment " + e.getMessage());
                e.printStackTrace();

               CustomEnrollmentActivity.callback.onEnrollmentDone(resultCode, resultMessage);
                if (activity.handler != null && activity.instructionsRunnable != null) {
                    activity.handler.removeCallbacks(activity.instructionsRunnable);
                    activity.instructionsRunnable = null;
                }
            }
        } else {
            resultMessage = activity.getExitMessage(reason);
            // An encryption error replaces both the code and the message, for example 0 becomes
            // -8.
            if (activity.encryptionError != null) {
                resultCode = -8;
                resultMessage = activity.encryptionError;
            }
            CustomEnrollmentActivity.callback.onEnrollmentDone(resultCode, resultMessage);
            if (activity.handler != null && activity.instructionsRunnable != null) {
                activity.handler.removeCallbacks(activity.instructionsRunnable);
                activity.instructionsRunnable = null;
            }
        }
    }
}
