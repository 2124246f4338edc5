package com.sdk.mobilesofttoken.client.stmAuthSDK.kdf;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password based key derivation: PBKDF2 with HMAC-SHA1 (RFC 8018).
 */
public class KeyDerivation
{
	private final char[] password;
	private final byte[] salt;
	private final int iterations;

	/**
	 * @param password
	 *             the password as UTF-8 bytes
	 * @param salt
	 *             a non-empty salt
	 * @param iterations
	 *             the PBKDF2 iteration count
	 */
	public KeyDerivation(byte[] password, byte[] salt, int iterations)
	{
		this.password = new String(password, StandardCharsets.UTF_8).toCharArray();
		this.salt = salt.clone();
		this.iterations = iterations;
	}

	/**
	 * @param length
	 *             key length in bytes
	 * @return the derived key
	 */
	public byte[] deriveKey(int length)
	{
		try
		{
			PBEKeySpec spec = new PBEKeySpec(this.password, this.salt, this.iterations, length * 8);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("PBKDF2 key derivation failed: " + e.getMessage(), e);
		}
	}
}
