package com.telrinia.ezrasp;

import android.os.Debug;

/**
 * Returns 10 while a debugger is connected at the moment of the call and 0 otherwise, so repeated
 * calls can differ.
 */
class DebuggerCheck {

    /**
     * Checks if a debugger is attached to the current application process.
     * This method uses Android's built-in Debug class functionality.
     *
     * @return Result code: 10 if debugger is attached (suspicious), 0 if not attached (normal)
     */
    public static int checkDebugger() {
        return detectDebugger();
    }

    /**
     * Detects whether a debugger is currently connected to the application.
     * Uses the Debug.isDebuggerConnected() method from Android SDK.
     *
     * @return Result code: 10 if debugger detected, 0 if not detected
     */
    private static int detectDebugger() {
        // Check if a debugger is connected to the VM
        boolean debuggable = Debug.isDebuggerConnected();

        if (debuggable) {
            System.out.println(">> stage31: 10");
            return 10;
        } else {
            return 0;
        }
    }
}
