/*
 * A singleton that holds the overlay callback and, for the Activity path, the list of views. Both
 * start methods require setOverlayDetectorCallback to have been called first, then build the class
 * that ClassLookup returns for "com.telrinia.ezrasp.a" and invoke its method "a" with this
 * detector and the target. Reflection failures are unwrapped to their cause and rethrown unchecked
 * through sneakyThrow. stopOverlayDetection clears touch listeners on the views in overlayViews.
 */
package com.telrinia.ezrasp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class OverlayDetector {

    public interface OverlayDetectorCallback {

        void onOverlayDetected();
    }

    public static OverlayDetector getInstance() {

        // The enum holder is initialized on first access, and JVM class initialization makes
        // creation happen exactly once even under concurrent calls.
        return InstanceHolder.SingletonEnum.INSTANCE.instance;

    }

    private static class InstanceHolder {

        private enum SingletonEnum {
            INSTANCE;

            private final OverlayDetector instance;

            SingletonEnum() {
                instance = new OverlayDetector();
            }
        }

    }

    private OverlayDetector() {

    }

    @Override
    protected Object clone() throws CloneNotSupportedException {

        return InstanceHolder.SingletonEnum.INSTANCE.instance;

    }

    protected Object readResolve() {

        return InstanceHolder.SingletonEnum.INSTANCE.instance;

    }

    /**
     * Package-private so OverlayTouchListener can read it on touch events.
     */
    OverlayDetectorCallback callback;

    public void setOverlayDetectorCallback(OverlayDetectorCallback callback) {

        this.callback = callback;

    }

    public void startOverlayDetection(Activity activity) {
        try {
            if (callback == null) {
                throw new IllegalStateException("OverlayDetector delegate/callback not set. Set a delegate/callback before calling this method.");
            }
            if (activity == null) {
                throw new IllegalArgumentException("Activity parameter is null.");
            }
            ArrayList viewList = new ArrayList<>();
            // overlayViews is replaced with a new empty list on each Activity start, so stop
            // afterwards no longer reaches views held in the previous list.
            overlayViews = new ArrayList<>();
            Object detector;
            try {
                detector = ClassLookup.forName("com.telrinia.ezrasp.a").getDeclaredConstructor(null).newInstance(null);
            } catch (Throwable e) {
                // Reflective calls wrap exceptions thrown inside the target, so getCause surfaces
                // the original exception to the caller.
                throw e.getCause();
            }
            try {
                // The argument order must match the parameter types OverlayDetector, Activity,
                // ViewGroup and ArrayList; the ViewGroup slot is passed null.
                Object[] args = new Object[4];
                args[3] = viewList;
                args[2] = null;
                args[1] = activity;
                args[0] = this;
                ClassLookup.forName("com.telrinia.ezrasp.a")
                        .getDeclaredMethod("a", OverlayDetector.class, Activity.class, ViewGroup.class, ArrayList.class)
                        .invoke(detector, args);
                return;
            } catch (Throwable e) {
                throw e.getCause();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    /**
     * Same flow as startOverlayDetection but for a single View. overlayViews is left untouched
     * here.
     */
    public void startCordovaOverlayDetection(View view) {
        try {
            System.out.println("::startOverlayDetection enters...");

            if (callback == null) {
                throw new IllegalStateException("OverlayDetector delegate/callback not set. Set a delegate/callback before calling this method.");
            }

            if (view == null) {
                throw new IllegalArgumentException("View parameter is null.");
            }
            Object detector;
            try {
                detector = ClassLookup.forName("com.telrinia.ezrasp.a").getDeclaredConstructor(null).newInstance(null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            try {
                Object[] args = new Object[2];
                args[1] = view;
                args[0] = this;
                ClassLookup.forName("com.telrinia.ezrasp.a").getDeclaredMethod("a", OverlayDetector.class, View.class).invoke(detector, args);
                return;
            } catch (Throwable e) {
                throw e.getCause();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    public void stopOverlayDetection (Activity activity) {

        // Does nothing when no Activity-based start has run.
        if (overlayViews == null) return;
        for (View view : overlayViews) view.setOnTouchListener(null);

    }

    // Rethrows any throwable without wrapping it in a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public ArrayList<View> overlayViews;

}
