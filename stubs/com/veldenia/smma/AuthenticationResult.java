/*
 * Stand-in for the SMMA recognition engine's authentication result (native library libsmma, which
 * no registry serves; the code reaches it only through MultiAuthenticator.getAuthenticationResult).
 * getModes lists the modes decided on: 1 voice, 2 face, and 3 for their combination when both run.
 */
package com.veldenia.smma;

public class AuthenticationResult {
    private final int[] modes;
    private final boolean[] authentic = new boolean[4];
    private String user = "";

    AuthenticationResult(int[] modes) {
        this.modes = modes;
    }

    /** The authenticated user, or "" while none is. */
    public String getUser() {
        return user;
    }

    public int[] getModes() {
        return modes.clone();
    }

    public boolean getIsAuthentic(int mode) {
        return mode >= 0 && mode < authentic.length && authentic[mode];
    }

    void set(int mode, boolean isAuthentic) {
        authentic[mode] = isAuthentic;
    }

    void setUser(String user) {
        this.user = user == null ? "" : user;
    }
}
