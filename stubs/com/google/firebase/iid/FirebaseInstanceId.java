/*
 * Stand-in for Firebase's instance id (Google's push service cannot be reached from here):
 * this install's id and push token are made once at random and kept in the app's storage.
 * Push messages are delivered by the host as the broadcast the app's receiver listens for.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS = "firebaseInstanceId";

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public String getId() {
        return stored("id", 8);
    }

    public String getToken(String senderId, String scope) throws IOException {
        if (FirebaseApp.getContext() == null) {
            throw new IOException("FirebaseApp is not initialized");
        }
        return stored("token:" + senderId + ":" + scope, 32);
    }

    private String stored(String key, int bytes) {
        SharedPreferences prefs = FirebaseApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            byte[] random = new byte[bytes];
            new SecureRandom().nextBytes(random);
            StringBuilder hex = new StringBuilder();
            for (byte b : random) {
                hex.append(String.format("%02x", b));
            }
            value = hex.toString();
            prefs.edit().putString(key, value).apply();
        }
        return value;
    }
}
