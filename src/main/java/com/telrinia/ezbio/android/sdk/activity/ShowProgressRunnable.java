/*
 * Runs on the UI thread to show an indeterminate progress dialog while the enrollment is saved,
 * and stores it on the activity so DismissProgressRunnable can close it.
 */
package com.telrinia.ezbio.android.sdk.activity;

import android.app.ProgressDialog;

class ShowProgressRunnable implements Runnable {
    private final int titleRes;
    private final int textRes;
    final EnrollmentTask task;

    ShowProgressRunnable(EnrollmentTask task, int titleRes, int textRes) {
        this.task = task;
        this.titleRes =titleRes;
        this.textRes = textRes;
    }

    @Override
    public void run() {
        // A resource id of -1 makes it use the built-in English text instead.
        String title = titleRes != -1 ? task.activity.getString(titleRes) : "Enrollment Completed";
        String text = textRes != -1 ? task.activity.getString(textRes) : "Saving Enrollment, please wait...";
        System.out.println(">>> displaying pDlg...");
        task.activity.progressDialog = ProgressDialog.show(task.activity, title, text, true);

    }
}
