/*
 * Stand-in for the Crashlytics crash-report kit, which no registry serves: it keeps the
 * user identifier that would be attached to crash reports and sends nothing.
 */
package com.crashlytics.android;

public class Crashlytics {

    private static String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
