package com.sdk.mobilesofttoken.client.stmAuthSDK.support.lib.math;

import java.math.BigInteger;

/**
 * An immutable integer of any size.
 */
public class BigNumber
{
	private final BigInteger value;

	/**
	 * @param decimal
	 *             decimal digits, leading zeros allowed
	 */
	public BigNumber(String decimal)
	{
		this(new BigInteger(decimal));
	}

	private BigNumber(BigInteger value)
	{
		this.value = value;
	}

	public BigNumber subtract(BigNumber other)
	{
		return new BigNumber(this.value.subtract(other.value));
	}

	/**
	 * @return the quotient, rounded toward zero
	 */
	public BigNumber divide(BigNumber other)
	{
		return new BigNumber(this.value.divide(other.value));
	}

	public String toString()
	{
		return this.value.toString();
	}

	public String toString(int radix)
	{
		return this.value.toString(radix);
	}
}
