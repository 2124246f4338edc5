package com.sdk.mobilesofttoken.client.stmAuthSDK;

/**
 * Settings shared by the key derivations of Device.
 */
public class DerivationSettings
{
	/** PBKDF2 iteration count; Device sets it per PIN code and puts the default back afterwards. */
	public static int iterationCount = 5000;
}
