/*
 * Reports a modified device when any running process listed by the supplied ActivityManager has
 * uid 0, the root user on Android. The first such process ends the scan, and an empty list gives a
 * not-rooted result.
 */
package com.telrinia.detect.checks.detector;

import android.app.ActivityManager;
import android.util.Log;

import com.telrinia.detect.checks.DetectionResult;

import java.util.List;

public class ProcessRootDetector extends AbstractCheck {

    private final static String TAG = "com.telrinia.a.b.a.h";

    private ActivityManager activityManager;

    public ProcessRootDetector(ActivityManager activityManager) {
        super(32, "User ID");
        this.activityManager = activityManager;
    }

    @Override
    public DetectionResult detect() {
        Log.d(TAG,"Starting detect ....");
        // Only processes the system reports to this app are seen, so the check covers just what
        // getRunningAppProcesses returns.
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        Log.d(TAG,"Num of running process: "+processInfoList.size());
        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.uid == 0) {
                return DetectionResult.rooted(ProcessRootDetector.class.getSimpleName(),"Process "+info.processName+" was run by root");
            }
        }
        return DetectionResult.notRooted(ProcessRootDetector.class.getSimpleName());
    }
}
