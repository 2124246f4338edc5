package com.sdk.mobilesofttoken.client.stmAuthSDK.totp;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sdk.mobilesofttoken.client.stmAuthSDK.encoding.HexCodec;
import com.sdk.mobilesofttoken.client.stmAuthSDK.hotp.HotpAlgorithm;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.OtpAlgorithmException;

/**
 * TOTP: time based one-time passwords (RFC 6238).
 */
public class TotpAlgorithm
{
	/**
	 * @param key
	 *             the shared secret in Base64 (as Base64Codec.encode gives it)
	 * @param time
	 *             the time step count T in hex, at most 16 digits
	 * @param returnDigits
	 *             number of digits (1..10), in decimal
	 * @param crypto
	 *             the JCA HMAC name: "HmacSHA1", "HmacSHA256" or "HmacSHA512"
	 * @return the password, zero-padded to returnDigits
	 */
	public static String generateTotp(String key, String time, String returnDigits, String crypto)
			throws OtpAlgorithmException
	{
		int codeDigits = Integer.parseInt(returnDigits);
		if (codeDigits < 1 || codeDigits > 10 || time.length() > 16)
		{
			throw new OtpAlgorithmException("TOTP needs 1..10 digits and a 64-bit time step");
		}
		StringBuilder step = new StringBuilder(time);
		while (step.length() < 16)
		{
			step.insert(0, '0');
		}
		byte[] hash;
		try
		{
			Mac mac = Mac.getInstance(crypto);
			mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), "RAW"));
			hash = mac.doFinal(HexCodec.decode(step.toString()));
		}
		catch (Exception e)
		{
			throw new OtpAlgorithmException(crypto + ": " + e.getMessage());
		}
		return HotpAlgorithm.truncate(hash, codeDigits);
	}
}
