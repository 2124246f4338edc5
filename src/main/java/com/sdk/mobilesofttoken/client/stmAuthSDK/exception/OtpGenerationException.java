package com.sdk.mobilesofttoken.client.stmAuthSDK.exception;

/**
 * Thrown when a one-time password could not be generated.
 */
public class OtpGenerationException extends Exception
{
	public OtpGenerationException(String message)
	{
		super(message);
	}
}
