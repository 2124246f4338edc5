package com.telrinia.ezrasp;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EzRASPTest {

    @Test
    public void deviceAgentReachesTheCallbackWithoutLocation() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] agent = new String[1];
        EzRASP.getDeviceAgent(activity, false, (status, json) -> agent[0] = status + json);

        EzRASPActivity askForLocation = Robolectric.buildActivity(EzRASPActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        askForLocation.onRequestPermissionsResult(1001, new String[] {ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});

        assertTrue(askForLocation.isFinishing());
        assertTrue(agent[0].startsWith("0{"));
        JSONObject json = new JSONObject(agent[0].substring(1));
        assertEquals(Build.MODEL, json.getString("model"));
        assertEquals("false", json.getString("locationPermissionGranted"));
        assertEquals("", json.getString("latitude"));
    }

    @Test
    public void locationRefusedWithNoOneToTellStillClosesTheInvisibleScreen() {
        // as when the system brings the screen back in a new process, where the delegate is gone
        EzRASPActivity.setLocationAccessDelegate(null);
        for (int requestCode : new int[] {1001, 1101}) {
            EzRASPActivity askForLocation = Robolectric.buildActivity(EzRASPActivity.class).setup().get();
            askForLocation.onRequestPermissionsResult(requestCode, new String[] {ACCESS_FINE_LOCATION}, new int[0]);

            assertTrue("request " + requestCode, askForLocation.isFinishing());
        }
    }
}
