package com.sdk.mobilesofttoken.client.stmAuthSDK.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest, used by Device as the checksum of the user PIN.
 */
public class ChecksumCalculator
{
	private final MessageDigest digest;

	public ChecksumCalculator()
	{
		try
		{
			this.digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] input, int offset, int length)
	{
		this.digest.update(input, offset, length);
	}

	/**
	 * @return the digest of everything given to update; the calculator starts over afterwards
	 */
	public byte[] digest()
	{
		return this.digest.digest();
	}
}
