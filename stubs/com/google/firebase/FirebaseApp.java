/*
 * Stand-in for Firebase's app entry point: Google's push service cannot be reached from here.
 * It remembers the application context, which FirebaseInstanceId keeps its push token in.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static Context context;

    public static FirebaseApp initializeApp(Context ctx) {
        context = ctx.getApplicationContext();
        return new FirebaseApp();
    }

    public static Context getContext() {
        return context;
    }
}
