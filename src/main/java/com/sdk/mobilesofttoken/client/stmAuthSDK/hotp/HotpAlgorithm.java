package com.sdk.mobilesofttoken.client.stmAuthSDK.hotp;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.OtpAlgorithmException;

/**
 * HOTP: HMAC-SHA1 based one-time passwords (RFC 4226).
 */
public class HotpAlgorithm
{
	// the digit a doubled digit contributes to the checksum (0 -> 0, 5 -> 1+0, 9 -> 1+8)
	private static final int[] DOUBLED = { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

	/**
	 * @param secret
	 *             the shared secret (HMAC key)
	 * @param movingFactor
	 *             the counter
	 * @param codeDigits
	 *             number of digits of the password (1..10), without the checksum digit
	 * @param addChecksum
	 *             true to append a Luhn checksum digit (RFC 4226 reference implementation)
	 * @param truncationOffset
	 *             the truncation offset if it lies in 0..(hash length - 5), otherwise dynamic truncation
	 * @return the password, zero-padded to codeDigits (plus the checksum digit)
	 */
	public static String generateOtp(byte[] secret, long movingFactor, int codeDigits, boolean addChecksum,
			int truncationOffset) throws OtpAlgorithmException
	{
		if (codeDigits < 1 || codeDigits > 10)
		{
			throw new OtpAlgorithmException("HOTP digits must be 1..10: " + codeDigits);
		}
		byte[] text = new byte[8];
		for (int i = text.length - 1; i >= 0; i--)
		{
			text[i] = (byte) movingFactor;
			movingFactor >>>= 8;
		}
		byte[] hash;
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret, "RAW"));
			hash = mac.doFinal(text);
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new OtpAlgorithmException("HmacSHA1: " + e.getMessage());
		}
		int offset = hash[hash.length - 1] & 0xf;
		if (truncationOffset >= 0 && truncationOffset < hash.length - 4)
		{
			offset = truncationOffset;
		}
		long binary = ((hash[offset] & 0x7fL) << 24) | ((hash[offset + 1] & 0xffL) << 16)
				| ((hash[offset + 2] & 0xffL) << 8) | (hash[offset + 3] & 0xffL);
		long modulus = 1;
		for (int i = 0; i < codeDigits; i++)
		{
			modulus *= 10;
		}
		long otp = binary % modulus;
		int digits = codeDigits;
		if (addChecksum)
		{
			otp = otp * 10 + checksum(otp, codeDigits);
			digits++;
		}
		StringBuilder result = new StringBuilder(Long.toString(otp));
		while (result.length() < digits)
		{
			result.insert(0, '0');
		}
		return result.toString();
	}

	/**
	 * The password of codeDigits from an HMAC value by dynamic truncation (RFC 4226 5.3), zero-padded.
	 */
	public static String truncate(byte[] hash, int codeDigits)
	{
		int offset = hash[hash.length - 1] & 0xf;
		long binary = ((hash[offset] & 0x7fL) << 24) | ((hash[offset + 1] & 0xffL) << 16)
				| ((hash[offset + 2] & 0xffL) << 8) | (hash[offset + 3] & 0xffL);
		long modulus = 1;
		for (int i = 0; i < codeDigits; i++)
		{
			modulus *= 10;
		}
		StringBuilder result = new StringBuilder(Long.toString(binary % modulus));
		while (result.length() < codeDigits)
		{
			result.insert(0, '0');
		}
		return result.toString();
	}

	/**
	 * The Luhn check digit over the lowest digits of num, the rightmost one doubled.
	 */
	private static int checksum(long num, int digits)
	{
		boolean doubleDigit = true;
		int total = 0;
		for (int i = 0; i < digits; i++)
		{
			int digit = (int) (num % 10);
			num /= 10;
			total += doubleDigit ? DOUBLED[digit] : digit;
			doubleDigit = !doubleDigit;
		}
		int result = total % 10;
		return result > 0 ? 10 - result : 0;
	}
}
