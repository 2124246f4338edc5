/*
 * Looks for a modified device in two stages, installed packages first and then fixed su binary
 * paths, and the first finding wins. The package scan flags any listed name, any name containing
 * one vendor string, and any settings package exposing a superuser activity. The binary stage only
 * tests whether each path exists, through the overridable getFile.
 */
package com.telrinia.detect.checks.detector;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.telrinia.detect.checks.DetectionResult;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PackageRootDetector extends AbstractCheck {

    private final static String TAG = "com.telrinia.a.b.a.f";

    private static final List<String> PACKAGE_NAMES = Arrays.asList(
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "com.koushikdutta.superuser",
            "com.zachspong.temprootremovejb",
            "com.ramdroid.appquarantine",
            "eu.chainfire.supersu"
    );

    private static final List<String> BINARY_PATHS = Arrays.asList(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/su",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup",
            "/system/xbin/mu"
    );

    /**
     * Supplied by the caller; detect reads the installed package list through it.
     */
    private PackageManager packageManager;

    public PackageRootDetector(PackageManager packageManager) {
        super(16, "Package");
        this.packageManager = packageManager;
    }

    @Override
    public DetectionResult detect() {
        Log.d(TAG,"Start detect ....");
        DetectionResult result = checkInstalledPackages();
        // A package finding returns at once, so the binary paths are checked only after a clean
        // package scan.
        if (result.isRooted()) {
            return result;
        }
        return checkBinaries();
    }

    private DetectionResult checkInstalledPackages() {
        // GET_ACTIVITIES is requested so that packageInfo.activities is filled for the settings
        // check below.
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
        Log.d(TAG,"Num of installed packages: "+packageInfoList.size());
        for (PackageInfo packageInfo : packageInfoList) {
            String packageName = packageInfo.packageName;
            Log.d(TAG,"Checking for package: "+packageName);
            // An exact match against the list, plus a substring match that also catches other
            // packages sharing that name part.
            if (PACKAGE_NAMES.contains(packageName) || packageName.contains("chainfire")) {
                return DetectionResult.rooted(PackageRootDetector.class.getSimpleName(),"Package "+packageName+" exists");
            }
            // contains rather than equals, so any package whose name includes com.android.settings
            // is scanned. activities is null-checked because a package may declare none.
            if( packageName.contains("com.android.settings") ){
                ActivityInfo[] activityInfo = packageInfo.activities;
                if( activityInfo != null ){
                    for (ActivityInfo info : activityInfo) {
                        Log.d(TAG,"Activity name: "+info.name);
                        if( info.name.contains("cyanogenmod.superuser") ){
                            return DetectionResult.rooted(PackageRootDetector.class.getSimpleName(),"Activity "+info.name+" exists");
                        }
                    }
                }
            }
        }
        return DetectionResult.notRooted(PackageRootDetector.class.getSimpleName());
    }

    private DetectionResult checkBinaries() {
        // Paths are tried in list order, and the first existing one is reported while the rest are
        // skipped.
        for( String binPath : BINARY_PATHS ){
            File file = getFile(binPath);
            if( file.exists() ) return DetectionResult.rooted(FileRootDetector.class.getSimpleName(),"Binary "+binPath+" exists");
        }
        return DetectionResult.notRooted(PackageRootDetector.class.getSimpleName());
    }

    protected File getFile(String name){
        return new File(name);
    }
}
