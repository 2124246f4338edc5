package com.sdk.mobilesofttoken.client.stmAuthSDK;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sdk.mobilesofttoken.client.stmAuthSDK.ocra.OcraAlgorithm;
import com.sdk.mobilesofttoken.client.stmAuthSDK.pin.Base64Codec;

/**
 * The token engine's jobs, through Device as the SDK uses it: RFC 4226, RFC 6238 and RFC 6287 values, and the token
 * saved under a PIN.
 */
public class DeviceTest
{
	private static final byte[] SEED20 = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] SEED32 = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
	private static final String SETTINGS = "mode=0;pinRequired=1;digits=1";
	private static final String SERIAL = "1234567890123456";

	/** An event token at counter 0, as the SDK makes one from an issued seed. */
	private static Device hotpToken(int digits) throws Exception
	{
		return new Device(0, SEED20.clone(), digits, 1, SETTINGS, SERIAL, "TK01", 0, 30, "2.0.1.8", true);
	}

	/**
	 * A time token at RFC 6238 time t (step 30 s): Device counts T = (now - initialCounter) / (timeStep * 1000), so a
	 * 2 s step with initialCounter = now - T * 2000 holds it at the RFC's T for 2 s.
	 */
	private static Device totpAt(long t, byte[] seed, String hash) throws Exception
	{
		return Device.create(SERIAL, seed.clone(), 8, System.currentTimeMillis() - t / 30 * 2000, 2, 1, hash);
	}

	@Test
	public void hotpGivesRfc4226Values() throws Exception
	{
		Device device = hotpToken(6);
		for (String expected : new String[] { "755224", "287082", "359152", "969429", "338314", "254676", "287922",
				"162583", "399871", "520489" })
		{
			assertEquals(expected, device.generateOtp());
		}
	}

	@Test
	public void totpGivesRfc6238Values() throws Exception
	{
		long[] times = { 59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L };
		String[] sha1 = { "94287082", "07081804", "14050471", "89005924", "69279037", "65353130" };
		String[] sha256 = { "46119246", "68084774", "67062674", "91819424", "90698825", "77737706" };
		for (int i = 0; i < times.length; i++)
		{
			assertEquals(sha1[i], totpAt(times[i], SEED20, "SHA1").generateOtp());
			assertEquals(sha256[i], totpAt(times[i], SEED32, "SHA-256").generateOtp());
		}
	}

	@Test
	public void ocraSignsTransactionParts() throws Exception
	{
		// RFC 6287 has no vector for a suite Device builds (HOTP-SHA1 with C or T and QA): its C.3 QA08 signature
		// checks the algorithm, and values from a separate HMAC computation check Device's OCRA-1:HOTP-SHA1-8:C-QA08.
		assertEquals("53095496", OcraAlgorithm.generateOcra("OCRA-1:HOTP-SHA256-8:QA08", Base64Codec.encode(SEED32),
				"", "SIG10000", "", "", ""));
		Device device = hotpToken(8);
		assertEquals("79472356", device.generateOtpFromParts(new String[] { "SIG1", "0000" })); // C = 0
		assertEquals("04926133", device.generateOtpFromParts(new String[] { "SIG1", "0000" })); // C = 1
	}

	@Test
	public void savedTokenRestoresOnlyWithItsPin() throws Exception
	{
		Device device = hotpToken(6);
		assertEquals("755224", device.generateOtp());
		byte[] blob = device.serialize("2468");
		Device restored = new Device();
		assertEquals(0, restored.restore(blob, "2468", SETTINGS));
		assertEquals("287082", restored.generateOtp());
		assertEquals("359152", restored.generateOtp());
		assertEquals(1, new Device().restore(blob, "1357", SETTINGS));

		Device restored32 = new Device(); // a 32-byte seed takes the other key block path
		assertEquals(0, restored32.restore(totpAt(59, SEED32, "SHA-256").serialize("2468"), "2468", SETTINGS));
		assertEquals("46119246", restored32.generateOtp());
	}

	@Test
	public void aRestoredTokenSavedAgainKeepsItsSeed() throws Exception
	{
		Device device = new Device();
		assertEquals(0, device.restore(hotpToken(6).serialize("2468"), "2468", SETTINGS));
		byte[] first = device.serialize("2468");
		assertEquals(0, new Device().restore(device.serialize("2468"), "2468", SETTINGS)); // saved twice
		device.clearKeyMaterial(); // a new PIN, as the SDK changes it
		Device moved = new Device();
		assertEquals(0, moved.restore(device.serialize("1357"), "1357", SETTINGS));
		assertEquals("755224", moved.generateOtp());
		assertEquals(0, new Device().restore(first, "2468", SETTINGS));
	}
}
