/*
 * Posted to the UI thread at the end of EnrollmentTask's background work to close the dialog that
 * ShowProgressRunnable opened; an IllegalArgumentException from dismiss is only printed.
 */
package com.telrinia.ezbio.android.sdk.activity;

class DismissProgressRunnable implements Runnable {
    final EnrollmentTask task;

    DismissProgressRunnable(EnrollmentTask task) {
        this.task =  task;
    }

    @Override
    public void run() {
        try {
            if (task.activity.progressDialog != null && task.activity.progressDialog.isShowing()) {
                System.out.println(">>> dismissing pDlg...");
                task.activity.progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            System.out.println(">> dismissing progress dialog " + e.getMessage());
        }
    }
}
