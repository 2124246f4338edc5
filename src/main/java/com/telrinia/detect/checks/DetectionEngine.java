/*
 * Runs a fixed, ordered list of six detectors against a bitmask level and stops at the first
 * result that reports rooted. Detectors whose id shares no bit with the level are skipped, and a
 * detector that throws is logged and skipped. When nothing reports rooted the caller gets an
 * unrooted result with no method name.
 */
package com.telrinia.detect.checks;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.util.Log;

import com.telrinia.detect.checks.detector.CommandCheck;
import com.telrinia.detect.checks.detector.ConfigurationCheck;
import com.telrinia.detect.checks.detector.Detector;
import com.telrinia.detect.checks.detector.DirectoryCheck;
import com.telrinia.detect.checks.detector.FileRootDetector;
import com.telrinia.detect.checks.detector.PackageRootDetector;
import com.telrinia.detect.checks.detector.ProcessRootDetector;

import java.util.ArrayList;
import java.util.List;

//检测引擎
public class DetectionEngine {
    private static final String logTag = "com.telrinia.a.b.a";
    /**
     * List order is the order of checking, so an earlier detector that finds root hides every
     * later one from the result.
     */
    private List<Detector> checks =  new ArrayList<Detector>();

    public DetectionEngine(ActivityManager activityManager, PackageManager packageManager) {
        checks.add(new ConfigurationCheck());
        checks.add(new DirectoryCheck());
        checks.add(new FileRootDetector());
        checks.add(new PackageRootDetector(packageManager));
        checks.add(new ProcessRootDetector(activityManager));
        checks.add(new CommandCheck());
    }

    public DetectionResult detect() {
        // 4095 has the low twelve bits set, so every detector whose id lies in those bits runs;
        // CommandCheck (1), ConfigurationCheck (2) and DirectoryCheck (4) all pass.
        return this.detectWithLevel(4095);
    }

    public DetectionResult detectWithLevel(int level) {
        for (Detector check : checks) {
            // Example: level 3 runs ids 1 and 2 but skips DirectoryCheck, because 4 & 3 is 0.
            if ((check.getId() & level) > 0) {
                try {
                    // The full level goes on to the detector, so a detector can use bits beyond
                    // its own id to choose extra work.
                    DetectionResult result = check.detectWithLevel(level);
                    if (result.isRooted()) {
                        return result;
                    }
                } catch (Exception e) {
                    // Catching here keeps one failing detector from stopping the ones after it.
                    Log.e(logTag, "Cannot detect with " + check.getName(), e);
                }
            }
        }
        return DetectionResult.unrooted();

    }
}
