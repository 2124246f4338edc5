package com.sdk.mobilesofttoken.client.stmAuthSDK.exception;

/**
 * Thrown when an OTP algorithm cannot run (unknown hash, bad parameters).
 */
public class OtpAlgorithmException extends Exception
{
	public OtpAlgorithmException(String message)
	{
		super(message);
	}
}
