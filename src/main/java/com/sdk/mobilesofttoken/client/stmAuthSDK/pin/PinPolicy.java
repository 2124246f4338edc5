package com.sdk.mobilesofttoken.client.stmAuthSDK.pin;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.ParseException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.TokenStateException;

/**
 * The PIN settings of a token, read from the settings string that the SDK gives to Device.
 * <p>
 * Format: {@code key=value} pairs separated by {@code ;} (blanks around keys and values and empty pairs are
 * ignored). Keys: {@code mode} (int, 0 = PIN checksum mode: a wrong PIN is detected on restore),
 * {@code pinRequired} (0/1), {@code digits} (0/1, the PIN may hold digits), {@code letters} (0/1, the PIN may hold
 * letters), {@code strict} (0/1), {@code timeWindow} (int). A missing key takes its default:
 * {@code mode=0;pinRequired=1;digits=1;letters=0;strict=0;timeWindow=0}. An unknown key, a repeated key, a pair
 * without '=', a value that is no integer or a flag other than 0/1 makes the string malformed: the constructor throws
 * ParseException and the static readers throw TokenStateException. A null string throws TokenStateException.
 * {@link #getValue()} gives the canonical string (all six keys, in the order above).
 */
public class PinPolicy
{
	private static final String[] KEYS = { "mode", "pinRequired", "digits", "letters", "strict", "timeWindow" };
	private static final int[] DEFAULTS = { 0, 1, 1, 0, 0, 0 };
	private static final int MODE = 0, PIN_REQUIRED = 1, DIGITS = 2, LETTERS = 3, STRICT = 4, TIME_WINDOW = 5;

	private final int[] values = DEFAULTS.clone();

	public PinPolicy(String parms) throws ParseException, TokenStateException
	{
		if (parms == null)
		{
			throw new TokenStateException("no PIN settings");
		}
		boolean[] seen = new boolean[KEYS.length];
		for (String pair : parms.split(";"))
		{
			if (pair.trim().isEmpty())
			{
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair.trim() : pair.substring(0, eq).trim();
			int k = 0;
			while (k < KEYS.length && !KEYS[k].equals(key))
			{
				k++;
			}
			if (eq < 0 || k == KEYS.length || seen[k])
			{
				throw new ParseException("bad PIN setting: '" + pair + "'");
			}
			seen[k] = true;
			try
			{
				this.values[k] = Integer.parseInt(pair.substring(eq + 1).trim());
			}
			catch (NumberFormatException e)
			{
				throw new ParseException("bad PIN setting value: '" + pair + "'");
			}
			if (k != MODE && k != TIME_WINDOW && this.values[k] != 0 && this.values[k] != 1)
			{
				throw new ParseException("PIN setting '" + key + "' must be 0 or 1");
			}
		}
	}

	/**
	 * @return the canonical settings string
	 */
	public String getValue() throws TokenStateException
	{
		StringBuilder value = new StringBuilder();
		for (int k = 0; k < KEYS.length; k++)
		{
			value.append(k == 0 ? "" : ";").append(KEYS[k]).append('=').append(this.values[k]);
		}
		return value.toString();
	}

	public static boolean allowsDigits(String parms) throws TokenStateException
	{
		return read(parms, DIGITS) == 1;
	}

	public static boolean allowsLetters(String parms) throws TokenStateException
	{
		return read(parms, LETTERS) == 1;
	}

	public static boolean isPinRequired(String parms) throws TokenStateException
	{
		return read(parms, PIN_REQUIRED) == 1;
	}

	public static boolean isStrict(String parms) throws TokenStateException
	{
		return read(parms, STRICT) == 1;
	}

	public static int getMode(String parms) throws TokenStateException
	{
		return read(parms, MODE);
	}

	public static int getTimeWindow(String parms) throws TokenStateException
	{
		return read(parms, TIME_WINDOW);
	}

	private static int read(String parms, int key) throws TokenStateException
	{
		try
		{
			return new PinPolicy(parms).values[key];
		}
		catch (ParseException e)
		{
			throw new TokenStateException(e.getMessage());
		}
	}
}
