package com.sdk.mobilesofttoken.client.stmAuthSDK.exception;

/**
 * Thrown when a settings string cannot be parsed.
 */
public class ParseException extends Exception
{
	public ParseException(String message)
	{
		super(message);
	}
}
