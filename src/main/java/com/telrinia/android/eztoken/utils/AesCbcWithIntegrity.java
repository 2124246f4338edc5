package com.telrinia.android.eztoken.utils;

/**
 * The app's name for the SDK's random key material helper.
 */
public class AesCbcWithIntegrity extends com.telrinia.ezbio.android.sdk.utils.AesCbcWithIntegrity {
}
