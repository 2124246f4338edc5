package com.telrinia.ezrasp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Attaches the overlay touch listener. OverlayDetector loads this class and its methods by name.
 */
class a {

    /**
     * Walks the view tree from group (from the activity's decor view when group is null), attaches
     * the listener to every view and collects the views; the outermost call hands them to
     * detector.overlayViews, which stopOverlayDetection detaches.
     */
    void a(OverlayDetector detector, Activity activity, ViewGroup group, ArrayList views) {
        if (group == null) {
            a(detector, activity, (ViewGroup) activity.getWindow().getDecorView(), views);
            detector.overlayViews.addAll(views);
            return;
        }
        a(detector, group);
        views.add(group);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                a(detector, activity, (ViewGroup) child, views);
            } else {
                a(detector, child);
                views.add(child);
            }
        }
    }

    void a(OverlayDetector detector, View view) {
        OverlayTouchListener listener = new OverlayTouchListener();
        listener.detector = detector;
        view.setOnTouchListener(listener);
    }
}
