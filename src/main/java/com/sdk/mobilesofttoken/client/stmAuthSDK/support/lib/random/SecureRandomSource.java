package com.sdk.mobilesofttoken.client.stmAuthSDK.support.lib.random;

import java.security.SecureRandom;

/**
 * The platform's cryptographically strong random generator.
 */
public class SecureRandomSource extends SecureRandom
{
	public SecureRandomSource()
	{
		super();
	}

	/**
	 * @param seed
	 *             extra seed material; it adds to the platform's own entropy on current JDKs and Android
	 */
	public SecureRandomSource(byte[] seed)
	{
		super(seed);
	}
}
