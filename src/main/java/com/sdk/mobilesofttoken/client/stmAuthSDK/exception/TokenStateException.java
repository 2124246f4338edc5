package com.sdk.mobilesofttoken.client.stmAuthSDK.exception;

/**
 * Thrown when the token or its settings are not in a usable state.
 */
public class TokenStateException extends Exception
{
	public TokenStateException(String message)
	{
		super(message);
	}
}
