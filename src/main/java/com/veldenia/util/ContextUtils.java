package com.veldenia.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;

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
}
