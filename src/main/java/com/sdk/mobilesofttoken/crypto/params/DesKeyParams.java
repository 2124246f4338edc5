package com.sdk.mobilesofttoken.crypto.params;

/**
 * A triple-DES key (24 bytes: K1, K2, K3).
 */
public class DesKeyParams
{
	private final byte[] key;

	public DesKeyParams(byte[] key)
	{
		this.key = key.clone();
	}

	public byte[] getKey()
	{
		return this.key.clone();
	}
}
