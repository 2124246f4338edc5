package com.telrinia.ezrasp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayDetectorTest {

    @Test
    public void obscuredTouchIsReportedUntilDetectionStops() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        activity.setContentView(button);
        int[] reports = {0};
        OverlayDetector detector = OverlayDetector.getInstance();
        detector.setOverlayDetectorCallback(() -> reports[0]++);

        detector.startOverlayDetection(activity);
        button.dispatchTouchEvent(obscuredTouchUp());
        assertEquals(1, reports[0]);

        detector.stopOverlayDetection(activity);
        button.dispatchTouchEvent(obscuredTouchUp());
        assertEquals(1, reports[0]);
    }

    private static MotionEvent obscuredTouchUp() {
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1,
                new MotionEvent.PointerProperties[] {finger}, new MotionEvent.PointerCoords[] {new MotionEvent.PointerCoords()},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
    }
}
