/*
 * Reports root when the build tags contain "test-keys", when the os.version system property
 * contains "cyanogenmod", or when /system/build.prop has a line containing "cm.build". Checks run
 * in that order and stop at the first hit. File and tag access go through protected methods that a
 * subclass can override.
 */
package com.telrinia.detect.checks.detector;

import android.os.Build;
import android.util.Log;

import com.telrinia.detect.checks.DetectionResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

//file文件检测器
public class ConfigurationCheck extends AbstractCheck {
    private static final String logTag = "com.telrinia.a.b.a.c";

    protected static final File buildPropFile = new File("/system/build.prop");

    public ConfigurationCheck() {
        super(2, "Configuration");
    }

    @Override
    public DetectionResult detect() {
        Log.d(logTag,"Start detect ....");
        String buildTags;
        // Null build tags fall through to the CyanogenMod checks rather than failing.
        return (buildTags = this.getBuildTags()) != null && buildTags.contains("test-keys")?DetectionResult.rooted(ConfigurationCheck.class.getSimpleName(), "Build tags contains test-keys"):this.checkCyanogenMod();
    }

    private DetectionResult checkCyanogenMod() {
        String osVersion;
        if((osVersion = System.getProperty("os.version")).contains("cyanogenmod")) {
            return DetectionResult.rooted(ConfigurationCheck.class.getSimpleName(), "CyanogenMod is detected, OS Version is " + osVersion);
        } else {
            File propFile;
            // A missing file skips the scan and gives unrooted.
            if((propFile = this.getBuildPropFile()).exists()) {
                // try-with-resources closes the reader on every return and on exceptions.
                try (BufferedReader reader = this.openReader(propFile)) {

                    String line;
                    // Reads line by line; the first line containing "cm.build" returns rooted, and
                    // reaching end of file returns unrooted.
                    do {
                        if((line = reader.readLine()) == null) {
                            return DetectionResult.unrooted();
                        }
                    } while(!line.contains("cm.build"));

                    return DetectionResult.rooted(ConfigurationCheck.class.getSimpleName(), "CyanogenMod is detected");
                } catch (FileNotFoundException e) {
                    // A read failure is only logged and falls through to the unrooted result
                    // below.
                    Log.d(logTag, "build.prop does not exist", e);
                } catch (IOException e) {
                    Log.d(logTag, "Cannot read file build.prop", e);
                }
            }

            return DetectionResult.unrooted();
        }
    }

    protected BufferedReader openReader(File file) throws FileNotFoundException {
        return new BufferedReader(new FileReader(file));
    }

    protected File getBuildPropFile() {
        return buildPropFile;
    }

    protected String getBuildTags() {
        return Build.TAGS;
    }

}
