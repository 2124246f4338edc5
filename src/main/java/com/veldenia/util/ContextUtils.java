package com.veldenia.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class ContextUtils {
    /**
     * The activity a view is shown in, or null.
     */
    public static Activity getActivity(View view) {
        return getActivity(view.getContext());
    }

    /**
     * The activity a context is or wraps, or null.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The icon of an installed package, or null when there is no such package.
     */
    public static Drawable getPackageIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The icon of an activity (its own, else its application's), or null without an activity.
     */
    public static Drawable getActivityIcon(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            return activity.getPackageManager().getActivityIcon(activity.getComponentName());
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().loadIcon(activity.getPackageManager());
        }
    }

    /**
     * Writes appMetadata.json (app package and version, device, OS) into the session log folder
     * logDir, so it travels with the log. Nothing is written without such a folder or on error.
     */
    public static void writeAppMetadataJSON(Context context, File logDir) {
        if (logDir == null || !logDir.isDirectory()) {
            return;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject json = new JSONObject()
                    .put("packageName", info.packageName)
                    .put("versionName", info.versionName)
                    .put("versionCode", info.versionCode)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("sdkInt", Build.VERSION.SDK_INT);
            org.apache.commons.io.FileUtils.writeStringToFile(new File(logDir, "appMetadata.json"), json.toString(2), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w("ContextUtils", "can't write app metadata into " + logDir, e);
        }
    }
}
