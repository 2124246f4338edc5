package com.sdk.mobilesofttoken.client.stmAuthSDK.encoding;

/**
 * Hexadecimal encoding of bytes.
 */
public class HexCodec
{
	private static final byte[] DIGITS = "0123456789abcdef".getBytes();

	/**
	 * @return the lower-case hex digits of data, as ASCII bytes
	 */
	public static byte[] encode(byte[] data)
	{
		byte[] out = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			out[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
			out[2 * i + 1] = DIGITS[data[i] & 0xf];
		}
		return out;
	}

	/**
	 * @throws NumberFormatException
	 *              if hex has an odd length or a character that is no hex digit
	 */
	public static byte[] decode(String hex)
	{
		if (hex.length() % 2 != 0)
		{
			throw new NumberFormatException("odd length hex string");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++)
		{
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
			{
				throw new NumberFormatException("not a hex digit at " + (2 * i));
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
