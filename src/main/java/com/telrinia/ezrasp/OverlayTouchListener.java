/*
 * A touch listener that reports an overlay when a touch arrives while the window is obscured; its
 * detector field must be set before the first touch.
 */
package com.telrinia.ezrasp;

import android.view.MotionEvent;
import android.view.View;

class OverlayTouchListener implements View.OnTouchListener {
    OverlayDetector detector;
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Obscured events are consumed, but the callback fires only on ACTION_UP, giving one
        // report per gesture. Unobscured events return false so the view handles them normally.
        if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
            if (event.getAction() == MotionEvent.ACTION_UP && detector.callback != null) {
                detector.callback.onOverlayDetected();
            }
            return true;

        } else {
            return false;
        }
    }
}
