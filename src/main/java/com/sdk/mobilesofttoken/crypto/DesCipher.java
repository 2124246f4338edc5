package com.sdk.mobilesofttoken.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sdk.mobilesofttoken.crypto.params.DesKeyParameterSpec;

/**
 * A one-shot block cipher chosen by object identifier. Only des-ede3-cbc (1.2.840.113549.3.7, RFC 8018) is known:
 * triple DES in CBC mode with PKCS#5 padding.
 */
public class DesCipher
{
	private static final String DES_EDE3_CBC = "1.2.840.113549.3.7";

	private DesKeyParameterSpec spec;
	private byte[] output;

	/**
	 * @return false if the algorithm is unknown
	 */
	public boolean init(String oid, DesKeyParameterSpec spec)
	{
		if (!DES_EDE3_CBC.equals(oid) || spec == null)
		{
			return false;
		}
		this.spec = spec;
		return true;
	}

	/**
	 * @return true on success; the result is then in getOutput()
	 */
	public boolean encrypt(byte[] input, int offset, int length)
	{
		try
		{
			this.output = newCipher(Cipher.ENCRYPT_MODE).doFinal(input, offset, length);
			return true;
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
	}

	/**
	 * @return true on success (the result is then in getOutput()), false if the padding is wrong, which is what a
	 *         wrong key gives
	 */
	public boolean decrypt(byte[] input, int offset, int length)
	{
		try
		{
			this.output = newCipher(Cipher.DECRYPT_MODE).doFinal(input, offset, length);
			return true;
		}
		catch (BadPaddingException e)
		{
			return false;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("des-ede3-cbc failed: " + e.getMessage(), e);
		}
	}

	public byte[] getOutput()
	{
		return this.output;
	}

	private Cipher newCipher(int mode) throws GeneralSecurityException
	{
		if (this.spec == null)
		{
			throw new IllegalStateException("DesCipher not initialised");
		}
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(this.spec.getParameters().getKey(), "DESede"),
				new IvParameterSpec(this.spec.getIV()));
		return cipher;
	}
}
