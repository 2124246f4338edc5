/*
 * Listens on the local broadcast manager for the actions named by the enroll and auth params, and
 * on each one queues the session's log file for upload through the data logging service. Completed
 * enrollments with file-backed stores also queue the enrollment, media and auth state files.
 * Registration happens in the constructor and is undone by destroy, which finalize also calls.
 */
package com.veldenia.smma.datalogging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.veldenia.datalogging.DataLoggingService;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.util.ContextUtils;

import java.io.File;

public class DataLogger extends BroadcastReceiver {
    LocalBroadcastManager _mgr;
    String _enrollBroadcast;
    String _authBroadcast;

    public DataLogger(Context context) {
        this(context, new EnrollParams(context), new AuthParams(context));
    }

    public DataLogger(Context context, EnrollParams enrollParams, AuthParams authParams) {

        _mgr = LocalBroadcastManager.getInstance(context);
        // Construction fails before any receiver is registered when no identity pool is
        // configured.
        if (DataLoggingService.getAwsIdentityPool(context).length() == 0) {
            throw new IllegalArgumentException("logger needs aws identity pool but none supplied");
        }

        _enrollBroadcast = enrollParams.getBroadcastName();
        _authBroadcast = authParams.getBroadcastName();

        // Both actions share one filter, so onReceive tells them apart by comparing the action
        // string.
        IntentFilter filter = new IntentFilter();
        filter.addAction(_enrollBroadcast);
        filter.addAction(_authBroadcast);
        _mgr.registerReceiver(this, filter);
    }

    public void destroy() {
        _mgr.unregisterReceiver(this);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Each broadcast must carry a session result under its field name; the log file it points
        // to gets the app metadata written before it is moved into a queue.
        RecognizerSessionResult result = intent.getParcelableExtra(RecognizerSessionResult.FIELD_NAME);
        SmmaParams params = result.getParams();

        File logFile = result.getSessionLogPath();
        ContextUtils.writeAppMetadataJSON(context, logFile);

        // If both params use the same broadcast name, every result takes this enrollment branch.
        if (intent.getAction().equals(_enrollBroadcast)) {

            DataLoggingService.moveFileToQueue(context, "enrollLogs", logFile, logFile.getName());

            // Enrollment data is uploaded only for completed sessions with file-backed stores.
            // uploadEnrollments casts the stores to FileEnrollmentStore.
            if (result.getExitReason() == ExitReason.Completed &&
                    params.getEnrollmentStore() instanceof FileEnrollmentStore &&
                    ((EnrollParams)params).getMediaStore() instanceof FileEnrollmentStore) {
                uploadEnrollments(context, (EnrollParams)params, logFile.getName());
            }

        } else if (intent.getAction().equals(_authBroadcast)) {

            DataLoggingService.moveFileToQueue(context, "authLogs", logFile, logFile.getName());
        }
    }

    public static void uploadEnrollments(Context context, EnrollParams params, String baseName) {

        // The order is enrollment store file, media store file, then auth state path, all queued
        // under the given base name with the params' encryptor.
        File[] files = {
            ((FileEnrollmentStore)params.getEnrollmentStore()).getFile(),
            ((FileEnrollmentStore)params.getMediaStore()).getFile(),
            params.getAuthStatePath()
        };

        DataLoggingService.addFilesToQueue(context, "enrollments", files, baseName, false, params.getEncryptor());
    }

    File getFileExtra(Intent intent, String key) {
        String path = intent.getStringExtra(key);
        return path == null ? null : new File(path);
    }
}
