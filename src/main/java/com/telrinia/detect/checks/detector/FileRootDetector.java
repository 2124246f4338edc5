/*
 * File-system check for signs of a modified device. A missing OTA certificate file is reported
 * first; otherwise the data app folder is searched for either listed superuser APK. File access
 * goes through the overridable getDataPath and getFile, so a subclass can point the checks
 * elsewhere.
 */
package com.telrinia.detect.checks.detector;

import android.os.Environment;
import android.util.Log;

import com.telrinia.detect.checks.DetectionResult;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FileRootDetector extends AbstractCheck {

    private final static String TAG = "com.telrinia.a.b.a.e";

    private static final List<String> SU_APK_NAMES = Arrays.asList(
            "Superuser.apk",
            "SuperSU.apk"
    );

    public FileRootDetector() {
        super(8, "File");
    }

    @Override
    public DetectionResult detect() {
        Log.d(TAG,"Start detect .....");
        File file = getFile("/etc/security/otacerts.zip");
        // Returns at once, so the APK search runs only when the certificate file exists.
        if (!file.exists()) return DetectionResult.rooted(FileRootDetector.class.getSimpleName(),"OTA Certificates does not exist");
        return checkSuperuserApps();
    }

    private DetectionResult checkSuperuserApps() {
        String dataPath = getDataPath();
        File file = getFile(dataPath + File.separator + "app");
        // A missing app folder is not a finding, and the result is then not rooted.
        if (file.exists()) {
            String path = file.getPath();
            for (String e : SU_APK_NAMES) {
                File targetFile = getFile(path + File.separator + e);
                if (targetFile.exists()) {
                    return DetectionResult.rooted(FileRootDetector.class.getSimpleName(),"File "+targetFile+" exists");
                }
            }
        }
        return DetectionResult.notRooted(FileRootDetector.class.getSimpleName());
    }

    protected String getDataPath(){
        return Environment.getDataDirectory().getPath();
    }

    /**
     * The single point where paths become File objects, so an override controls every lookup in
     * this class.
     */
    protected File getFile(String name){
        return new File(name);
    }

}
