/*
 * Lazily creates a single shared manager whose initialize call builds the detection engine and a
 * wrapper around it. getEngine returns null until initialize has run, so callers must initialize
 * first.
 */
package com.telrinia.detect;

import android.app.ActivityManager;
import android.content.pm.PackageManager;

import com.telrinia.detect.checks.DetectionEngine;
import com.telrinia.detect.core.ComponentNameHolder;
import com.telrinia.detect.core.DetectionWrapper;

//检测管理
public class DetectionManager {

    private static DetectionManager instance;


    // 检测工具类
    private DetectionEngine engine;
    private DetectionWrapper wrapper;

    private DetectionManager() {

    }

    /**
     * Checks instance again inside the class lock so that two threads racing past the first null
     * test still create only one manager.
     */
    public static DetectionManager getInstance() {
        if (instance == null) {
            synchronized (DetectionManager.class) {
                if (instance == null) {
                    instance = new DetectionManager();
                }
            }
        }

        return instance;
    }



    /**
     * Each call builds a new engine and wrapper and replaces the old ones; both Android services
     * are passed on to the detectors.
     */
    public void initialize(ActivityManager activityManager, PackageManager packageManager) {
        this.engine =  new DetectionEngine(activityManager, packageManager);
        this.wrapper = new DetectionWrapper(  new ComponentNameHolder(), engine);
    }

    public DetectionEngine getEngine() {
        return engine;
    }
}
