/*
 * Stand-in for Fabric's crash-report kit loader (io.fabric.sdk.android), which no registry serves:
 * it keeps the kits it is given and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Object[] kits = new Object[0];

    public static void with(Context context, Object... kits) {
        Fabric.kits = kits;
    }
}
