package com.veldenia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceIdHelper {
    private static final String PREFS_NAME = "DeviceIdHelper";
    private static final String PREF_INSTALL_ID = "installId";

    /**
     * A name-based UUID (MD5, version 3) of this device's ANDROID_ID in the given namespace: the
     * same on every call, and different for each namespace. Without an ANDROID_ID, a random id
     * kept in the app's preferences is used instead.
     */
    public static String getDeviceId(Context context, UUID namespace) {
        String name = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (name == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            name = prefs.getString(PREF_INSTALL_ID, null);
            if (name == null) {
                name = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_INSTALL_ID, name).apply();
            }
        }

        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer bytes = ByteBuffer.allocate(16 + nameBytes.length)
                .putLong(namespace.getMostSignificantBits())
                .putLong(namespace.getLeastSignificantBits())
                .put(nameBytes);
        return UUID.nameUUIDFromBytes(bytes.array()).toString();
    }
}
