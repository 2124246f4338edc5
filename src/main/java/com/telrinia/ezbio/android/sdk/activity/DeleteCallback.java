/*
 * Completion hook passed to EzBioSDK.deleteUser after an enrollment with more than one face: it
 * sends the task's -5 result to the static callback and stops the face prompt rotation.
 */
package com.telrinia.ezbio.android.sdk.activity;

import com.telrinia.ezbio.android.sdk.EzBioSDK;

class DeleteCallback implements EzBioSDK.DeleteUICallback {
    final EnrollmentTask task;

    DeleteCallback(EnrollmentTask task) {
        this.task = task;
    }

    @Override
    public void updateUI(Exception e) {
        System.out.println(">> deleted enrollment after detecting > 1 face in enrollment");

        CustomEnrollmentActivity.callback.onEnrollmentDone(task.resultCode, task.resultMessage);
        if (task.activity.handler != null && task.activity.instructionsRunnable != null) {
            task.activity.handler.removeCallbacks(task.activity.instructionsRunnable);
            task.activity.instructionsRunnable = null;
        }
    }
}
