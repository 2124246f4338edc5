package com.veldenia.util;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

public class UIUtils {
    /**
     * Tints a progress bar's progress with a colour resource.
     */
    public static void setProgressBarColor(ProgressBar progressBar, int colorResId) {
        progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(progressBar.getContext(), colorResId)));
    }
}
