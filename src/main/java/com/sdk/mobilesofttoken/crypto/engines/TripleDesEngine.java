package com.sdk.mobilesofttoken.crypto.engines;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sdk.mobilesofttoken.crypto.params.DesKeyParams;

/**
 * Raw triple DES (DESede): one 8-byte block per call, no chaining and no padding.
 */
public class TripleDesEngine
{
	private static final int BLOCK_SIZE = 8;

	private Cipher cipher;

	/**
	 * @param encrypt
	 *             true to encrypt, false to decrypt
	 * @param key
	 *             the 24-byte key
	 */
	public void init(boolean encrypt, DesKeyParams key)
	{
		try
		{
			this.cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			this.cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(), "DESede"));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("DESede init failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Processes the block at in[inOff..inOff+8) into out[outOff..outOff+8).
	 * 
	 * @return the number of bytes processed (8)
	 */
	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		if (this.cipher == null)
		{
			throw new IllegalStateException("TripleDesEngine not initialised");
		}
		try
		{
			return this.cipher.doFinal(in, inOff, BLOCK_SIZE, out, outOff);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("DESede block failed: " + e.getMessage(), e);
		}
	}
}
