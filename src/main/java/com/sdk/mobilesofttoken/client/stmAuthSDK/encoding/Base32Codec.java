package com.sdk.mobilesofttoken.client.stmAuthSDK.encoding;

/**
 * Base32 encoding (RFC 4648, section 6).
 */
public class Base32Codec
{
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	/**
	 * @return the Base32 text of data, padded with '=' to a multiple of 8 characters
	 */
	public static String encode(byte[] data)
	{
		StringBuilder out = new StringBuilder((data.length + 4) / 5 * 8);
		int buffer = 0;
		int bits = 0;
		for (byte b : data)
		{
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5)
			{
				bits -= 5;
				out.append(ALPHABET.charAt((buffer >> bits) & 0x1f));
			}
		}
		if (bits > 0)
		{
			out.append(ALPHABET.charAt((buffer << (5 - bits)) & 0x1f));
		}
		while (out.length() % 8 != 0)
		{
			out.append('=');
		}
		return out.toString();
	}
}
