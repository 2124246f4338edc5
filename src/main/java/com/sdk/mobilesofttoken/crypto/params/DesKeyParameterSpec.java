package com.sdk.mobilesofttoken.crypto.params;

/**
 * A triple-DES key with the IV for a chaining mode.
 */
public class DesKeyParameterSpec
{
	private final DesKeyParams parameters;
	private final byte[] iv;

	public DesKeyParameterSpec(DesKeyParams parameters, byte[] iv)
	{
		this.parameters = parameters;
		this.iv = iv.clone();
	}

	public DesKeyParams getParameters()
	{
		return this.parameters;
	}

	public byte[] getIV()
	{
		return this.iv.clone();
	}
}
