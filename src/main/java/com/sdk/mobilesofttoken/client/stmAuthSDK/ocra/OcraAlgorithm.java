package com.sdk.mobilesofttoken.client.stmAuthSDK.ocra;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sdk.mobilesofttoken.client.stmAuthSDK.encoding.HexCodec;
import com.sdk.mobilesofttoken.client.stmAuthSDK.hotp.HotpAlgorithm;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.OtpAlgorithmException;

/**
 * OCRA: OATH challenge-response (RFC 6287) for suites "OCRA-1:HOTP-SHAx-d:DataInput" whose data input has an
 * optional counter C, an alphanumeric question QAnn and an optional time step Tx. Hashed-PIN (P) and session (S)
 * inputs are not supported.
 */
public class OcraAlgorithm
{
	private static final int QUESTION_LENGTH = 128;

	/**
	 * @param ocraSuite
	 *             e.g. "OCRA-1:HOTP-SHA1-6:C-QA08" or "OCRA-1:HOTP-SHA1-8:QA10-T1M"
	 * @param key
	 *             the shared secret in Base64 (as Base64Codec.encode gives it)
	 * @param counter
	 *             the counter C in hex (at most 16 digits); used if the suite has C
	 * @param question
	 *             the question as plain text; its UTF-8 bytes, zero-padded to 128 bytes, are the Q input
	 * @param password
	 *             not used (no P input)
	 * @param sessionInformation
	 *             not used (no S input)
	 * @param timeStamp
	 *             the time step count T in hex (at most 16 digits); used if the suite has T
	 * @return the response, zero-padded to the suite's digits (4..10)
	 */
	public static String generateOcra(String ocraSuite, String key, String counter, String question, String password,
			String sessionInformation, String timeStamp) throws OtpAlgorithmException
	{
		String[] parts = ocraSuite.split(":");
		String[] function = parts.length == 3 ? parts[1].split("-") : new String[0];
		if (!"OCRA-1".equals(parts[0]) || function.length != 3 || !"HOTP".equals(function[0]))
		{
			throw new OtpAlgorithmException("not an OCRA-1 HOTP suite: " + ocraSuite);
		}
		try
		{
			int codeDigits = Integer.parseInt(function[2]);
			if (codeDigits < 4 || codeDigits > 10)
			{
				throw new OtpAlgorithmException("OCRA digits must be 4..10: " + ocraSuite);
			}
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			message.write(ocraSuite.getBytes(StandardCharsets.US_ASCII));
			message.write(0);
			for (String input : parts[2].split("-"))
			{
				if (input.equals("C"))
				{
					message.write(movingFactor(counter));
				}
				else if (input.startsWith("QA"))
				{
					byte[] q = question.getBytes(StandardCharsets.UTF_8);
					if (q.length > QUESTION_LENGTH)
					{
						throw new OtpAlgorithmException("OCRA question longer than 128 bytes");
					}
					message.write(q);
					message.write(new byte[QUESTION_LENGTH - q.length]);
				}
				else if (input.startsWith("T"))
				{
					message.write(movingFactor(timeStamp));
				}
				else
				{
					throw new OtpAlgorithmException("unsupported OCRA data input: " + input);
				}
			}
			Mac mac = Mac.getInstance("Hmac" + function[1]);
			mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), "RAW"));
			byte[] hash = mac.doFinal(message.toByteArray());
			return HotpAlgorithm.truncate(hash, codeDigits);
		}
		catch (OtpAlgorithmException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new OtpAlgorithmException("OCRA " + ocraSuite + ": " + e);
		}
	}

	/**
	 * @return the 8-byte big-endian value of up to 16 hex digits
	 */
	private static byte[] movingFactor(String hex) throws OtpAlgorithmException
	{
		if (hex.length() > 16)
		{
			throw new OtpAlgorithmException("OCRA counter or time step over 64 bits: " + hex);
		}
		StringBuilder padded = new StringBuilder(hex);
		while (padded.length() < 16)
		{
			padded.insert(0, '0');
		}
		return HexCodec.decode(padded.toString());
	}
}
