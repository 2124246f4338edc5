package com.sdk.mobilesofttoken.client.stmAuthSDK.pin;

import java.util.Base64;

/**
 * The text forms in which Device hands keys and moving factors to the OTP algorithms (TotpAlgorithm, OcraAlgorithm):
 * byte strings as standard Base64 (RFC 4648), counters and time steps as hexadecimal digits (the form RFC 6287 uses
 * for its C and T inputs).
 */
public class Base64Codec
{
	/**
	 * @return data as standard Base64 with padding ("" for no bytes)
	 */
	public static String encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @return the upper-case hex digits of value, without leading zeros
	 */
	public static char[] encodeLong(long value)
	{
		return Long.toHexString(value).toUpperCase().toCharArray();
	}
}
