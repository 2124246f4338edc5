/*
 * Reports root through directory permissions and a remount attempt. detect tests the folders in
 * the writable list for write access and those in the readable list for read access, then tries to
 * remount /system read-write through su. detectWithLevel also maps level bits to folders through
 * rootDirs for write checks and dataDirs for read checks. The first step that finds something
 * decides the result.
 */
package com.telrinia.detect.checks.detector;

import android.util.Log;

import com.telrinia.detect.checks.DetectionResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//目录检测
public class DirectoryCheck extends AbstractCheck {

    private static final String logTag = "com.telrinia.a.b.a.d";
    /**
     * Checked for write access by detect; with no entries the step returns notRooted at once.
     */
    private static final List<String> writableFolders = new ArrayList<String>();
    /**
     * Keys are single-bit flags; a folder is write-checked when its flag bit is set in the level
     * given to detectWithLevel.
     */
    public static final Map<Integer, String> rootDirs = new HashMap<Integer, String>();
    /**
     * Same idea for read checks: bit 262144 selects /data.
     */
    public static final Map<Integer, String> dataDirs = new HashMap<Integer, String>();
    /**
     * Checked for read access by detect; starts empty.
     */
    private static final List<String> readableFolders = new ArrayList<String>( Arrays.asList(new String[0]));

    static {
            rootDirs.put(65536, "/data");
            rootDirs.put(8192, "/dev");
            rootDirs.put(131072, "/");
            rootDirs.put(524288, "/system");
            rootDirs.put(1048576, "/system/bin");
            rootDirs.put(2097152, "/system/sbin");
            rootDirs.put(4194304, "/system/xbin");
            rootDirs.put(8388608, "/vendor/bin");
            rootDirs.put(16777216, "/sys");
            rootDirs.put(33554432, "/sbin");
            rootDirs.put(32768, "/etc");
            rootDirs.put(16384, "/proc");
            dataDirs.put(Integer.valueOf(262144), "/data");
    }


    public DirectoryCheck() {

        super(4, "Directory");
    }

    public DetectionResult detect() {

        DetectionResult result;

        Log.d(logTag,"Start detect ....");
        if((result = this.checkWritableFolders(writableFolders)).isRooted()) {
            return result;
        } else if((result = this.checkReadableFolders(readableFolders)).isRooted()) {
            return result;
        } else {
            return  this.checkRemount();
        }
    }

    /**
     * Level bits beyond the detector id add folders. The engine's default 4095 sets no bit at or
     * above 8192, so with it the flag checks find no folders and return notRooted.
     */
    public DetectionResult detectWithLevel(int level) {
        DetectionResult result;
        // Read-flag folders are tried before write-flag folders.
        if((result = this.detect()).isRooted()) {
            return result;
        } else if((result = this.checkDataFlags(level)).isRooted()) {
            return result;
        } else {
            return this.checkWritableFlags(level);
        }
    }

    private DetectionResult checkRemount() {
        Process process = null;

        DetectionResult result;

        try {
            // Exit code 0 from the remount is taken as proof that su granted write access to
            // /system.
            process = this.execute("su mount -o remount,rw /system");
            // waitFor blocks until the command ends; a nonzero code falls through to unrooted.
            if (process.waitFor() == 0) {
                result = DetectionResult.rooted(DirectoryCheck.class.getSimpleName(), "system directory can be mounted as Read/Write");
                return result;
            }
        } catch (IOException e) {
            Log.d(logTag, "Cannot execute su command", e);
        } catch (InterruptedException e) {
            // an interrupted wait counts as not rooted
        } finally {
            if (process != null) {
                process.destroy();
            }

        }

        // Returns unrooted(), without a method name, unlike the folder checks, which return
        // notRooted with this class's name.
        return DetectionResult.unrooted();
    }

    private DetectionResult checkWritableFlags(int level) {
        return this.checkWritableFolders(this.foldersForFlags(level, rootDirs));
    }

    private DetectionResult checkDataFlags(int level) {
        return this.checkReadableFolders(this.foldersForFlags(level, dataDirs));
    }

    /**
     * Example: level 65536 | 8192 yields "/data" and "/dev". The order follows HashMap iteration
     * and is not fixed, so which folder is named in a rooted result can vary.
     */
    private List<String> foldersForFlags(int level, Map<Integer, String> flagFolders) {
        List<String> folders = new ArrayList<String>();
        for (Map.Entry<Integer, String> entry : flagFolders.entrySet()) {
            // Each key has one bit set, so a positive AND means that bit is in level.
            if ((entry.getKey().intValue() & level) > 0) {
                folders.add(entry.getValue());
            }
        }

        return folders;
    }

    /**
     * Stops at the first folder that canRead2 accepts and names it in the rooted result; an empty
     * list gives notRooted.
     */
    private DetectionResult checkReadableFolders(List<String> folders) {
        Iterator<String> iterator = folders.iterator();
        String folder;
        do {
            if (!iterator.hasNext()) {
                return DetectionResult.notRooted(DirectoryCheck.class.getSimpleName());
            }
            folder = iterator.next();
            Log.d(logTag, "Checking read permission for: " + folder);
        } while (!this.canRead2(folder));

        return DetectionResult.rooted(DirectoryCheck.class.getSimpleName(), "Folder \'" + folder + "\' is readable");
    }

    /**
     * Same loop as checkReadableFolders, but tests write access through canWrite2.
     */
    private DetectionResult checkWritableFolders(List<String> folders) {
        Iterator<String> iterator = folders.iterator();
        String folder;
        do {
            if (!iterator.hasNext()) {
                return DetectionResult.notRooted(DirectoryCheck.class.getSimpleName());
            }
            folder = iterator.next();
            Log.d(logTag, "Checking read permission for: " + folder);
        } while (!this.canWrite2(folder));

        return DetectionResult.rooted(DirectoryCheck.class.getSimpleName(), "Folder \'" + folder + "\' is writable");
    }

    /**
     * File.canRead checks the permission this app process has, so a readable folder means the app
     * itself can read it.
     */
    protected boolean canRead2(String path) {
        return (new File(path)).canRead();
    }

    protected boolean canWrite2(String path) {
        return (new File(path)).canWrite();
    }

    /**
     * Protected so a subclass can replace process launching for the remount attempt.
     */
    protected Process execute(String command) throws IOException {
        return Runtime.getRuntime().exec(command);
    }
}
