/*
 * Reports whether the device environment passes three checks: no debugger attached, not an
 * emulator and not rooted. It returns true only when all three come back false, and returns false
 * for a null context without running any check.
 */
package com.telrinia.android.eztoken.utils;

import android.content.Context;

import com.telrinia.ezrasp.EzRASP;

public class RASPUtil {

    private RASPUtil() {

    }

    public static RASPUtil getInstance(Context context) {
        return SingletonClass.InnerEnum.values()[0].instance;
    }

    public boolean isDeviceEnviromentSecure(Context context) {
        if (context == null) {
            System.out.println(">> isDeviceEnviromentSecure:: context is null, returning false");
            return false;
        }
        // All three checks run and are printed before the result is decided, even when the first
        // already fails.
        boolean isDebuggerAttached = EzRASP.isDebuggerAttached(context);
        boolean isEmulator = EzRASP.isEmulator(context);
        boolean isDeviceRooted = EzRASP.isDeviceRooted(context);
        System.out.println(">> isDebuggerAttached ? " + isDebuggerAttached);
        System.out.println(">> isEmulator ? " + isEmulator);
        System.out.println(">> isDeviceRooted ? " + isDeviceRooted);
        if(!isDebuggerAttached && !isEmulator && !isDeviceRooted){
            return true;
        }
        return false;
    }

    private static class SingletonClass {

        private enum InnerEnum {
            InnerEnum;

            private final RASPUtil instance = new RASPUtil();
        }
    }
}
