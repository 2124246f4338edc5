package com.telrinia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import com.telrinia.android.eztoken.EzTokenApplication;

import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.security.Security;

/**
 * The test host: before the app starts, Robolectric is made a clean, secure phone. Real release
 * build values, every system feature, a charging battery's sticky broadcast and the keystore
 * stand-in. Named as application= in robolectric.properties.
 */
public class CleanPhoneApplication extends EzTokenApplication {
    private AndroidKeyStoreProvider keystore;

    @Override
    public void onCreate() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("SM-S921B");
        ShadowBuild.setProduct("e1sxxx");
        ShadowBuild.setDevice("e1s");
        ShadowBuild.setHardware("s5e9945");
        ShadowBuild.setFingerprint("samsung/e1sxxx/e1s:15/AP3A.240905.015.A2/S921BXXS4BXK3:user/release-keys");
        ShadowBuild.setTags("release-keys");
        ShadowBuild.setType("user");
        setSystemFeatures(this, true);
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        if (keystore == null) { // a new phone's; the next start (onCreate again) keeps it
            keystore = new AndroidKeyStoreProvider();
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(keystore);
        }
        super.onCreate();
    }

    /** Sets every PackageManager.FEATURE_* present (a full phone) or absent (a bare emulator). */
    public static void setSystemFeatures(Context context, boolean present) {
        for (Field field : PackageManager.class.getFields()) {
            if (field.getName().startsWith("FEATURE_") && field.getType() == String.class) {
                try {
                    shadowOf(context.getPackageManager()).setSystemFeature((String) field.get(null), present);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
