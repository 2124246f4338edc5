/*
 * Generates one-time passwords from a stored secret seed and stores that seed encrypted. When
 * tokenMode is 0, generateOtp gives HOTP values from a counter and generateOtpFromParts gives
 * counter-based OCRA responses; when it is 1, they give TOTP values and time-based OCRA responses
 * from the clock. serialize writes the fields as a sequence of UTF strings, with the seed
 * encrypted under a 3DES key derived from a PIN. restore reads either layout back, derives the
 * same key and decrypts the seed. The fields seed, counter, keyMaterial, cachedKey, keyState and
 * legacyFormat carry state from restore into the next serialize, so the two must stay in step
 * field by field.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK;

import com.sdk.mobilesofttoken.crypto.DesCipher;
import com.sdk.mobilesofttoken.crypto.engines.TripleDesEngine;
import com.sdk.mobilesofttoken.crypto.params.DesKeyParameterSpec;
import com.sdk.mobilesofttoken.crypto.params.DesKeyParams;
import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.ChecksumCalculator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.KeyDerivation;
import com.sdk.mobilesofttoken.client.stmAuthSDK.hotp.HotpAlgorithm;
import com.sdk.mobilesofttoken.client.stmAuthSDK.support.lib.math.BigNumber;
import com.sdk.mobilesofttoken.client.stmAuthSDK.support.lib.random.SecureRandomSource;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoding.Base32Codec;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoding.HexCodec;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.OtpAlgorithmException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.OtpGenerationException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.ParseException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.TokenStateException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.ocra.OcraAlgorithm;
import com.sdk.mobilesofttoken.client.stmAuthSDK.totp.TotpAlgorithm;
import com.sdk.mobilesofttoken.client.stmAuthSDK.pin.Base64Codec;
import com.sdk.mobilesofttoken.client.stmAuthSDK.pin.PinPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;

/**
 * Device represents a soft-token device: it generates one-time passwords
 * (HOTP, TOTP and OCRA) and persists its protected key material.
 */
public class Device
{
	/**
	 * Static, so it is shared by every Device; it is passed to HotpAlgorithm.generateOtp together
	 * with initialized, and the no-argument constructor resets it to 16 for all instances.
	 */
	protected static int digits = 16;

	/**
	 * Static flag shared by every Device and handed to HOTP generation with digits; the
	 * no-argument constructor resets it to false.
	 */
	protected static boolean initialized = false;

	//	Properties that persist...
	protected byte[] encryptedKey;

	/**
	 * Milliseconds since the epoch; serialize turns its last 8 decimal digits into the OCRA
	 * challenge used for key derivation, so it must survive a serialize/restore round trip
	 * unchanged.
	 */
	protected long creationTime;
	/**
	 * The secret OTP key; serialize only encrypts sources of 20, 24 or 32 bytes, and restore
	 * replaces it with the decrypted bytes.
	 */
	protected byte[] seed;
	protected int otpDigits;
	protected int hashLength;
	/**
	 * Stored string used as the second input to KeyDerivation, not the user PIN passed to
	 * serialize or restore; its first character, after the optional check-digit step, must be a
	 * decimal digit because it selects the iteration count.
	 */
	protected String pinCode;
	protected String deviceId;
	/**
	 * Serves both as the HOTP starting counter and, in time mode, as the TOTP origin in
	 * milliseconds that is subtracted from the current time.
	 */
	protected long initialCounter;
	/**
	 * Next counter value for HOTP and counter-based OCRA; it is incremented only after a value has
	 * been produced.
	 */
	protected long counter;
	/**
	 * Step length in seconds; the TOTP code appends "000" to turn it into milliseconds.
	 */
	protected int timeStep;
	protected String version;
	/**
	 * Set to 1 by restore when a mode-1 device cannot decrypt its seed; serialize then writes the
	 * stored ciphertext back instead of re-encrypting.
	 */
	protected int keyState;
	/**
	 * Encrypted seed bytes; serialize fills this when it is null and zeroes it after writing
	 * unless keyState is 1.
	 */
	protected byte[] keyMaterial;
	protected int tokenMode;
	protected String label;
	protected String displayName;
	protected int pinRequired;
	/**
	 * Value 0 to 3 from classifyPinType, persisted in the dotted layout.
	 */
	protected int algorithmType;
	protected int strictMode;
	/**
	 * Value from PinPolicy.getMode; 0 means a checksum of the user PIN is stored and checked on
	 * restore.
	 */
	protected int mode;
	/**
	 * Seconds; parseSettings defaults it to 60, while the private constructor copies timeStep into
	 * it.
	 */
	protected int timeWindow;

	/**
	 * Static and shared by every Device; when true, parseSettings forces pinRequired to 0.
	 */
	protected static boolean active;
	/**
	 * ChecksumCalculator digest of the user PIN, written only when mode is 0 and zeroed after each
	 * serialize.
	 */
	protected byte[] checksum;
	protected long lastUsedTime;

	/**
	 * Full decrypted block from a dotted-layout restore, including any padding bytes; serialize
	 * prefers it over seed and then zeroes it.
	 */
	private byte[] cachedKey;
	/**
	 * True when the first string read by restore contains a dot; it selects ECB decryption in
	 * restore and the layout serialize writes.
	 */
	private boolean legacyFormat;

	public Device()
	{
		// Only the shared statics and key state are reset here; seed, pinCode and the modes keep
		// Java defaults until restore fills them.
		initialized = false;
		keyState = 0;
		keyMaterial = null;
		digits = 16;
	}

	/**
	 * Private to force use of create function
	 */
	private Device(int tokenMode, byte[] seed, int digits, int hashLength, String pinCode, long initialCounter,
			int timeStep) throws OtpAlgorithmException, OtpGenerationException, TokenStateException, Exception
	{
		// lastUsedTime starts equal to creationTime.
		this.creationTime = (new Date()).getTime();
		this.lastUsedTime = this.creationTime;
		// Copying the seed means later changes to the caller's array do not reach the device.
		this.seed = new byte[seed.length];
		System.arraycopy(seed, 0, this.seed, 0, seed.length);
		this.otpDigits = digits;
		this.hashLength = hashLength;
		this.pinCode = pinCode;
		byte[] bz = new byte[5];
		// The 5 random bytes come from a SecureRandomSource seeded with the decimal string of the
		// current time, and their Base32 form becomes the deviceId.
		SecureRandomSource srs = new SecureRandomSource((System.currentTimeMillis() + "")
				.getBytes());
		srs.nextBytes(bz);
		this.deviceId = Base32Codec.encode(bz);
		this.initialCounter = initialCounter;
		this.counter = initialCounter;
		this.timeStep = timeStep;
		this.version = "2.0.1.8";
		this.keyState = 0;
		this.keyMaterial = null;
		// This 0 is overwritten a few lines down with the tokenMode argument.
		this.tokenMode = 0;
		active = true;
		this.label = "";
		this.displayName = "";
		this.tokenMode = tokenMode;            // 0 == event based   1 == time based
		// parseSettings is not called here, so the PIN flags stay at 0 and timeWindow equals
		// timeStep instead of the 60-second default.
		this.pinRequired = 0;
		this.algorithmType = 0;
		this.strictMode = 0;
		this.mode = 0;
		this.timeWindow = timeStep;
	}

	public Device(int tokenMode, byte[] seed, int digits, int hashLength, String parms, String pinCode, String deviceId,
			long initialCounter, int timeStep, String version, boolean acTive) throws OtpAlgorithmException,
			OtpGenerationException, TokenStateException
	{
		this.creationTime = (new Date()).getTime();
		// The caller's array is held only briefly; the seed is replaced with a copy of seed_org at
		// the end of the constructor.
		this.seed = seed;
		this.otpDigits = digits;
		this.hashLength = hashLength;
		this.pinCode = pinCode;
		this.deviceId = deviceId;
		this.initialCounter = initialCounter;
		this.counter = initialCounter;
		this.timeStep = timeStep;
		this.version = version;
		this.keyState = 0;
		this.keyMaterial = null;
		this.tokenMode = 0;
		active = acTive;
		byte[] seed_org = new byte[this.seed.length];
		System.arraycopy(this.seed, 0, seed_org, 0, this.seed.length); // keep copy...
		byte[] newSeed = new byte[20];
		// The check value is always computed from a 20-byte key: a 32-byte seed is cut to its
		// first 20 bytes, and a 16-byte seed gets 4 zero bytes appended.
		System.arraycopy(this.seed, 0, newSeed, 0, Math.min(this.seed.length, newSeed.length));
		this.seed = new byte[20];
		System.arraycopy(newSeed, 0, this.seed, 0, this.seed.length);
		// With tokenMode forced to 0 above, this is the HOTP value at initialCounter, and its
		// first two characters become a check suffix on the displayed device id.
		String calculatedDeviceIdCheck = this.generateOtp().substring(0, 2);
		this.displayName = deviceId + calculatedDeviceIdCheck;
		this.displayName = this.displayName.toUpperCase();
		// generateOtp incremented the counter, so it is reset here to keep the first real OTP at
		// initialCounter.
		this.counter = initialCounter;
		this.tokenMode = tokenMode;            // 0 == event based   1 == time based
		this.seed = new byte[seed_org.length];
		System.arraycopy(seed_org, 0, this.seed, 0, seed_org.length);
		// This must run after the static active is assigned above, because parseSettings reads it
		// to decide pinRequired.
		this.parseSettings(parms);
		cachedKey = null;
	}

	/**
	 * Classifies the PIN settings into a type code (0, 1, 2 or 3).
	 * 
	 * @param pin
	 * @return
	 */
	private static int classifyPinType(String pin)
	{
		// Digits only gives 1, letters only gives 2, both give 3, and neither, or any
		// TokenStateException from PinPolicy, gives 0.
		int pinType;
		try
		{
			if (PinPolicy.allowsDigits(pin) && !PinPolicy.allowsLetters(pin))
			{
				pinType = 1;
			}
			else if (PinPolicy.allowsDigits(pin) && PinPolicy.allowsLetters(pin))
			{
				pinType = 3;
			}
			else if (!PinPolicy.allowsDigits(pin) && PinPolicy.allowsLetters(pin))
			{
				pinType = 2;
			}
			else
			{
				pinType = 0;
			}
		}
		catch (TokenStateException tse)
		{
			pinType = 0;
		}
		return (pinType);
	}

	/**
	 * Creator
	 */
	public static Device create(String pin, byte[] seed, int digits, long counter, int timeStep, int tokenMode,
			String hashingAlgorithm) throws Exception
	{
		// Any name other than SHA-256 or SHA256 (case-insensitive) leaves 1, so the TOTP code
		// later builds "HmacSHA1"; those two names give "HmacSHA256".
		int hLength = 1;
		if (hashingAlgorithm.equalsIgnoreCase("SHA-256")
				|| hashingAlgorithm.equalsIgnoreCase("SHA256"))
		{
			hLength = 256;
		}
		return new Device(tokenMode, seed, digits, hLength, pin, counter, timeStep);
	}

	private static String padTwoDigits(int i)
	{
		// Pads single digits only, for example 8 becomes "08"; 12 stays "12" and 123 stays "123".
		String ret_ = String.valueOf(i);
		if (ret_.length() == 1)
		{
			ret_ = "0" + i;
		}
		return ret_;
	}

	/**
	 * This method is used for TOTP generation
	 * 
	 * @param value
	 * @return
	 * @throws Exception
	 */
	private String computeTotp(long value) throws Exception
	{
		TimeZone.getDefault().useDaylightTime();

		// TotpAlgorithm takes the key as a Base64 string, so the raw seed bytes are encoded first.
		String encodedSeed_ = Base64Codec.encode(this.seed);
		BigNumber t0 = new BigNumber("0");
		BigNumber currentTime = new BigNumber("0" + value);
		BigNumber t0BigNumber = new BigNumber("0" + this.initialCounter);
		String str__ = this.timeStep + "";
		// Appending "000" turns the step from seconds into milliseconds, for example 30 into
		// "30000".
		str__ = str__ + "000";
		BigNumber t1BigNumber = new BigNumber(str__);
		// T = (value - initialCounter) / stepMillis; with initialCounter 0, step 30 and value
		// 90,000 ms, T is 3.
		t0 = currentTime.subtract(t0BigNumber);
		t0 = t0.divide(t1BigNumber);
		String hashType_ = "HmacSHA" + this.hashLength;

		BigNumber tt = new BigNumber(t0.toString());
		String stt = tt.toString(16).toUpperCase();
		// T is padded to 16 hex digits, an 8-byte counter; T = 3 becomes "0000000000000003".
		while (stt.length() < 16)
		{
			stt = "0" + stt;
		}
		/**
		 * TOTP
		 */
		String otp = TotpAlgorithm.generateTotp(encodedSeed_, stt, this.otpDigits + "", hashType_);
		if (otp == null)
		{
			throw new OtpGenerationException("TOTP One-Time Password generation algorithm returned null");
		}
		return otp;
	}

	/**
	 * This method is used for OCRA generation
	 * 
	 * @param challenge
	 *             challenge string.
	 * @return One-Time Password based on the subject challenge.
	 * @throws TokenStateException
	 * @throws OtpGenerationException
	 * @throws OtpAlgorithmException
	 */
	private String computeOcra(String challenge) throws TokenStateException, OtpGenerationException,
			OtpAlgorithmException
	{
		// The suite always names HOTP-SHA1 whatever hashLength is; with 6 digits and an
		// 8-character challenge it reads "OCRA-1:HOTP-SHA1-6:C-QA08".
		String suite_ = "OCRA-1:HOTP-SHA1-" + this.otpDigits + ":C-QA"
				+ padTwoDigits(challenge.length());
		String key_ = Base64Codec.encode(this.seed);

		String password = "";
		String sessionInformation = "";
		String timestamp = "";

		// Password, session and timestamp inputs are all the Base64 form of an empty byte array.
		String password_ = Base64Codec.encode(password.getBytes());
		String sessionInformation_ = Base64Codec.encode(sessionInformation.getBytes());
		String timeStamp_ = Base64Codec.encode(timestamp.getBytes());
		// The current counter feeds the C part of the suite.
		String counterString_ = new String(Base64Codec.encodeLong(this.counter));

		// calculate OCRA with respect to provided parameters
		String temp_ = null;
		try
		{
			temp_ = OcraAlgorithm.generateOcra(suite_, key_, counterString_, challenge, password_,
					sessionInformation_, timeStamp_);
		}
		catch (Exception e)
		{
			throw new OtpGenerationException("OCRA One-Time Password generation algorithm exception");
		}

		if (temp_ == null)
		{
			throw new OtpGenerationException("OCRA One-Time Password generation algorithm returned null");
		}
		// Any failure throws before this line, so the counter advances only when a response was
		// produced.
		this.counter++;
		return temp_;
	}

	/**
	 * @param parms
	 */
	private void parseSettings(String parms)
	{
		/**
		 * The settings are encoded in a string that is processed into
		 * an object. The object is then processed by calls to the methods that
		 * are contained in the object.
		 */
		this.pinRequired = 0;
		// Defaults are set first so that a settings string that fails to parse leaves pinRequired,
		// algorithmType, strictMode and mode at 0 and timeWindow at 60.
		this.algorithmType = 0;
		this.strictMode = 0;
		this.mode = 0;
		this.timeWindow = 60;
		PinPolicy pinPolicy = null;
		try
		{
			// Parse errors are swallowed; pinPolicy then stays null and the defaults above remain.
			pinPolicy = new PinPolicy(parms);
		}
		catch (ParseException pe)
		{
		}
		catch (TokenStateException tse)
		{
		}
		if (pinPolicy != null)
		{
			String parm = null;
			try
			{
				// If getValue throws, parm stays null and the static PinPolicy calls below receive
				// null.
				parm = pinPolicy.getValue();
			}
			catch (TokenStateException tse)
			{
				tse.printStackTrace();
			}
			// there was a string to be processed, so everything from here on
			// goes for the parsing
			try
			{
				// The PIN flag is 1 only when the shared static active is false and the settings
				// require a PIN.
				this.pinRequired = (!active && PinPolicy.isPinRequired(parm)) ? 1 : 0;
			}
			catch (TokenStateException tse)
			{
				this.pinRequired = 0;
			}
			this.algorithmType = classifyPinType(parm);
			try
			{
				this.strictMode = PinPolicy.isStrict(parm) ? 1 : 0;
			}
			catch (TokenStateException tse)
			{
				this.strictMode = 0;
			}
			try
			{
				// On failure mode keeps the default 0, which makes serialize store a PIN checksum.
				this.mode = PinPolicy.getMode(parm);
			}
			catch (TokenStateException tse)
			{
			}
			try
			{
				this.timeWindow = PinPolicy.getTimeWindow(parm);
			}
			catch (TokenStateException tse)
			{
				this.timeWindow = 60; // default period
			}
		}
	}

	/**
	 * Compare all of the bytes supplied
	 * 
	 * @param byte_1
	 * @param byte_2
	 * @return
	 */
	private static boolean equalBytes(byte[] byte_1, byte[] byte_2)
	{
		// The same reference, including both null, counts as equal; exactly one null or different
		// lengths count as unequal.
		boolean result = true;
		if (byte_1 == byte_2)
		{
			result = true;
		}
		else if (!(byte_1 == null) && !(byte_2 == null))
		{
			final int length = byte_1.length;
			if (byte_2.length == length)
			{
				result = true;
				// The loop compares every byte and does not stop at the first mismatch.
				for (int index = 0; index < length; index++)
					if (byte_1[index] != byte_2[index])
					{
						result = false;
					}
				;
			}
			else
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Computes an OCRA value with a zero counter, leaving the device counter unchanged.
	 */
	private String computeOcraPreservingCounter(String challenge)
	{
		String result = null;
		// The counter is saved and zeroed so the response depends only on seed, otpDigits and
		// challenge; computeOcra's increment is undone on every path.
		long counter_ = this.counter;
		this.counter = 0;
		try
		{
			result = computeOcra(challenge);
		}
		catch (TokenStateException tse)
		{
			this.counter = counter_;
			result = null;
		}
		catch (OtpGenerationException oge)
		{
			this.counter = counter_;
			result = null;
		}
		catch (OtpAlgorithmException oae)
		{
			this.counter = counter_;
			result = null;
		}
		// This restore also covers the success path, where computeOcra had advanced the counter;
		// failures return null.
		this.counter = counter_;
		return result;
	}

	/**
	 * This method is used for OCRA generation
	 * 
	 * @param challenge_
	 *             challenge string.
	 * @return One-Time Password based on the subject challenge.
	 * @throws TokenStateException
	 * @throws OtpGenerationException
	 * @throws OtpAlgorithmException
	 */
	private String computeOcraFromParts(String[] challenge_) throws OtpAlgorithmException, OtpGenerationException,
			TokenStateException
	{
		String challenge = "";
		// Parts are joined with no separator; a null element is appended as the text "null", and
		// an empty array gives an empty challenge and suite suffix "QA00".
		for (int i = 0; i < challenge_.length; i++)
		{
			challenge += challenge_[i];
		}
		try
		{
			challenge.getBytes("utf-8");
			System.out.println(">> utf-8 converted...");
		}
		catch (UnsupportedEncodingException e)
		{

		}

		// Same suite shape and empty inputs as computeOcra, with the current counter as C.
		String suite_ = "OCRA-1:HOTP-SHA1-" + this.otpDigits + ":C-QA"
				+ padTwoDigits(challenge.length());
		String key_ = Base64Codec.encode(this.seed);

		String counterString_ = new String(Base64Codec.encodeLong(this.counter));
		String password_ = null;
		String sessionInformation_ = null;
		String timeStamp_ = null;
		byte[] by = "".getBytes();
		password_ = Base64Codec.encode(by);
		sessionInformation_ = Base64Codec.encode(by);
		timeStamp_ = Base64Codec.encode(by);

		// calculate OCRA with respect to provided parameters
		String temp_;
		try
		{
			temp_ = OcraAlgorithm.generateOcra(suite_, key_, counterString_, challenge, password_, sessionInformation_,
					timeStamp_);
		}
		catch (Exception e)
		{
			throw new OtpGenerationException("OCRA One-Time Password generation algorithm exception");
		}

		if (temp_ == null)
		{
			throw new OtpGenerationException("OCRA One-Time Password generation algorithm returned null");
		}
		// Advanced only after a non-null response, as in computeOcra.
		this.counter++;
		return temp_;
	}

	/**
	 * Takes characters 4..14 of the PIN code and appends a check digit computed over them.
	 */
	private static String appendCheckDigit(String pinCode)
	{
		// Requires at least 15 characters, and characters 4 to 14 must be decimal digits or
		// parseInt throws NumberFormatException; a 16-character pinCode yields 12 characters.
		String _00 = pinCode.substring(4, 15);

		// checkDigit computation - START
		int odd = 0;
		int even = 0;
		for (int i = 1; i <= _00.length(); i++)
		{
			if (i % 2 == 0)
			{
				even += Integer.parseInt(String.valueOf(_00.charAt(i - 1)));
			}
			else
			{
				odd += Integer.parseInt(String.valueOf(_00.charAt(i - 1)));
			}
		}

		// Odd positions, counted from 1, weigh 3 and even positions 1, and the digit is (10 - sum
		// mod 10) mod 10; for "01234567890", 20*3 + 25 = 85, so the digit is 5 and the result is
		// "012345678905".
		int temp = (odd * 3 + even) % 10;
		if (temp != 0)
		{
			temp = 10 - temp;
		}
		_00 += temp;
		// checkDigit computation - END

		return _00;
	}

	/**
	 * Time based OCRA generation.
	 */
	private String computeOcraWithTime(String[] challengeParts)
			throws OtpAlgorithmException, OtpGenerationException,
			TokenStateException
	{
		TimeZone.getDefault().useDaylightTime();
		String challenge = "";
		for (int i = 0; i < challengeParts.length; i++)
		{
			challenge += challengeParts[i];
		}
		try
		{
			challenge.getBytes("utf-8");
			System.out.println(">> utf-8 converted...");
		}
		catch (UnsupportedEncodingException e)
		{

		}
		// No counter part here, and the time part depends on timeStep: 60 gives "-T1M", 30 gives
		// "-T30S", and any other step leaves a bare "-T".
		String suite_ = "OCRA-1:HOTP-SHA1-" + this.otpDigits + ":QA"
				+ padTwoDigits(challenge.length());
		suite_ += "-T";
		if (this.timeStep == 60)
			suite_ += "1M";
		else if (this.timeStep == 30)
			suite_ += "30S";
		String key_ = Base64Codec.encode(this.seed);

		String temp_;
		byte[] by = "".getBytes();
		// The counter input is empty and this.counter is not incremented in time mode.
		String counterString_ = Base64Codec.encode(by);
		String password_ = Base64Codec.encode(by);
		String sessionInformation_ = Base64Codec.encode(by);

		// calculate OCRA with respect to provided parameters
		long epochSeconds = System.currentTimeMillis() / 1000L;
		// Steps come from the wall clock alone and ignore initialCounter; at 1,200 seconds with a
		// 60-second step the value is 20.
		long timeSteps = epochSeconds / this.timeStep;

		String tab = "";
		tab += "+------------------+--------+--------+\n";
		tab += "|    Value of T    |OCRA-OTP| Mode   |\n";
		tab += "+------------------+--------+--------+\n";

		String timeStamp_ = new String(Base64Codec.encodeLong(timeSteps));
		try
		{
			temp_ = OcraAlgorithm.generateOcra(suite_, key_, counterString_, challenge, password_,
					sessionInformation_, timeStamp_);
		}
		catch (Exception e)
		{
			throw new OtpGenerationException("OCRA One-Time Password generation algorithm exception");
		}
		String e = timeStamp_;
		while (e.length() < 16)
			e = "0" + e;
		tab += "  " + e + " |" + temp_ + "| SHA1   |\n";
		return temp_;
	}

	/**
	 * @return
	 * @throws Exception
	 **/
	private String generateTotpNow() throws Exception
	{
		// Same arithmetic as computeTotp, but at the current time; both must change together if
		// the step formula changes.
		TimeZone.getDefault().useDaylightTime();

		String encodedSeed_ = Base64Codec.encode(this.seed);
		BigNumber t0 = new BigNumber("0");
		BigNumber currentTime = new BigNumber("0" + System.currentTimeMillis());
		BigNumber t0BigNumber = new BigNumber("0" + this.initialCounter);
		String str__ = this.timeStep + "";
		str__ = str__ + "000";
		BigNumber t1BigNumber = new BigNumber(str__);
		// T = (now - initialCounter) / (timeStep * 1000), then padded to 16 hex digits as in
		// computeTotp.
		t0 = currentTime.subtract(t0BigNumber);
		t0 = t0.divide(t1BigNumber);

		String hashType_ = "HmacSHA" + this.hashLength;

		BigNumber tt = new BigNumber(t0.toString());
		String stt = tt.toString(16).toUpperCase();
		while (stt.length() < 16)
		{
			stt = "0" + stt;
		}

		/**
		 * TOTP
		 */
		String otp = TotpAlgorithm.generateTotp(encodedSeed_, stt, this.otpDigits + "", hashType_);

		if (otp == null)
		{
			throw new OtpGenerationException("TOTP One-Time Password generation algorithm returned null");
		}
		return otp;
	}

	/**
	 * @return mode's value, like event based or time based.
	 */
	public int getTokenMode()
	{
		return this.tokenMode;
	}

	/**
	 * Revives the device from its serialized form, unlocking the key material with the PIN code.
	 * 
	 * @return 0 on success, 1 on a wrong PIN, -1 on an error
	 */
	public int restore(byte[] data, String pinCode, String parms) throws IOException
	{
		// The mode comes from parms, not from the stream; an unreadable mode returns -1 before any
		// data is read.
		int pinMode = 1;
		try
		{
			pinMode = PinPolicy.getMode(parms);
		}
		catch (TokenStateException tse)
		{
			return (-1);
		}
		// true means mode 1, which makes a failed CBC decryption keep the ciphertext rather than
		// report a wrong PIN.
		boolean result = (1 == pinMode) ? true : false;
		ByteArrayInputStream bIs = new ByteArrayInputStream(data);
		DataInputStream dIs = new DataInputStream(bIs);
		try
		{
			byte[] encryptedSeed;
			// A first string without a dot is the creation time of the layout written by serialize
			// when keyState is 1 and the dotted layout is not in use; the version then comes last.
			this.version = dIs.readUTF(); // get the version
			if (this.version.indexOf(".") == -1)
			{
				this.legacyFormat = false;
				this.creationTime = Long.parseLong(this.version);
				this.lastUsedTime = Long.parseLong(dIs.readUTF());
				this.tokenMode = Integer.parseInt(dIs.readUTF());
				this.hashLength = Integer.parseInt(dIs.readUTF());
				this.otpDigits = Integer.parseInt(dIs.readUTF());
				this.timeStep = Integer.parseInt(dIs.readUTF());
				this.initialCounter = Long.parseLong(dIs.readUTF());
				this.counter = Long.parseLong(dIs.readUTF());
				this.label = dIs.readUTF();
				this.pinCode = dIs.readUTF();
				this.displayName = dIs.readUTF();
				this.deviceId = dIs.readUTF();
				encryptedSeed = HexCodec.decode(dIs.readUTF());
				this.encryptedKey = HexCodec.decode(dIs.readUTF());
				this.version = dIs.readUTF();
				// In this layout the label holds the settings string and is re-parsed to rebuild
				// the PIN flags.
				this.parseSettings(this.label);
			}
			else
			{
				// A dotted first string is the version written by serialize's other branch, and
				// the fields below must be read in exactly the order written there.
				this.legacyFormat = true;
				this.creationTime = Long.parseLong(dIs.readUTF());
				this.lastUsedTime = Long.parseLong(dIs.readUTF());
				this.tokenMode = Integer.parseInt(dIs.readUTF());
				this.hashLength = Integer.parseInt(dIs.readUTF());
				this.otpDigits = Integer.parseInt(dIs.readUTF());
				this.timeStep = Integer.parseInt(dIs.readUTF());
				this.initialCounter = Long.parseLong(dIs.readUTF());
				this.counter = Long.parseLong(dIs.readUTF());
				this.pinCode = dIs.readUTF();
				this.timeWindow = Integer.parseInt(dIs.readUTF());
				this.pinRequired = Integer.parseInt(dIs.readUTF());
				// The display name is present only when pinRequired is 1, mirroring serialize.
				if (this.pinRequired == 1)
				{
					this.displayName = dIs.readUTF();
				}
				encryptedSeed = HexCodec.decode(dIs.readUTF());
				// keyMaterial keeps a copy of the ciphertext for the length checks and for reuse
				// by serialize.
				this.keyMaterial = new byte[encryptedSeed.length];
				System.arraycopy(encryptedSeed, 0, this.keyMaterial, 0, encryptedSeed.length);
				this.mode = Integer.parseInt(dIs.readUTF());
				// The encrypted user PIN and the checksum exist only in mode 0.
				if (this.mode == 0)
				{
					// checksum is only stored for mode 0
					this.encryptedKey = HexCodec.decode(dIs.readUTF());
					this.checksum = HexCodec.decode(dIs.readUTF());
				}
				this.algorithmType = Integer.parseInt(dIs.readUTF());
				this.strictMode = Integer.parseInt(dIs.readUTF());
			}
			dIs.close();
			KeyDerivation key;
			if (this.legacyFormat)
			{
				/**
				 * Compute a checksum or a strict hash.
				 */
				if (this.mode == 0)
				{
					// In mode 0 the supplied PIN's checksum must match the stored one; a mismatch
					// returns 1 before any key is derived.
					ChecksumCalculator checksumCalculator = new ChecksumCalculator();
					byte[] buffer = pinCode.getBytes();
					checksumCalculator.update(buffer, 0, buffer.length);
					result = equalBytes(checksumCalculator.digest(), this.checksum);
					System.out.println(">> track 1");
					if (!result)
					{
						return 1;
					}
				}
				/**
				 * Perform key derivation
				 */
				String pinCodeExp = this.pinCode;
				// pinCodeExp and the iteration table must match serialize exactly, or the derived
				// key differs and decryption yields garbage.
				if (this.pinCode.length() == 16)
				{
					pinCodeExp = Device.appendCheckDigit(this.pinCode);
				}
				// The first character picks the iterations: 0 gives 1000, 1 gives 500, 2 gives 50,
				// 3 gives 10000; a non-digit throws NumberFormatException, which is rethrown as
				// IOException.
				String pinTypeDigit = pinCodeExp.substring(0, 1);
				int pinType = Integer.parseInt(pinTypeDigit);
				if (pinType < 0 || pinType > 3)
					pinType = 0; // unknown key derivation parm
				// force back to something realistic
				if (pinType == 0)
					DerivationSettings.iterationCount = 1000;
				else if (pinType == 1)
					DerivationSettings.iterationCount = 500;
				else if (pinType == 2)
					DerivationSettings.iterationCount = 50;
				else if (pinType == 3)
					DerivationSettings.iterationCount = 10000;
				// The shared static count is read here as the argument and then reset to 5000, so
				// the reset must stay after the construction.
				key = new KeyDerivation(pinCode.getBytes(), pinCodeExp.getBytes(), DerivationSettings.iterationCount);
				DerivationSettings.iterationCount = 5000; // default back to standard
			}
			else
			{
				String pinCodeExp = this.getPinCode();
				// This layout uses the stored pinCode unchanged and a fixed 50 iterations.
				key = new KeyDerivation(pinCode.getBytes(), pinCodeExp.getBytes(), 50);
			}
			byte[] localkey = key.deriveKey(24); // 24 bytes for des3
			byte[] keydata = new byte[24];
			System.arraycopy(localkey, 0, keydata, 0, keydata.length);
			// extract the IV from the same buffer as the key
			byte[] iv = new byte[8];
			// The IV is the first 8 bytes of the same 24 derived key bytes.
			System.arraycopy(keydata, 0, iv, 0, iv.length);
			// process the IV and the key
			// create a parameter set
			DesKeyParams dkp = new DesKeyParams(keydata);
			if (this.legacyFormat)
			{
				// 24 bytes are three 8-byte ECB blocks, and only the first 20 bytes become the
				// seed, since serialize padded a 20-byte seed with 4 random bytes; lengths other
				// than 24 or 32 leave seed and cachedKey unchanged.
				if (this.keyMaterial.length == 24)
				{
					// decrypt the key block by block (ECB)
					TripleDesEngine csp = new TripleDesEngine();
					csp.init(false, dkp);
					byte[] result_tmp = new byte[24];
					byte[] bufTmp = new byte[8];
					for (int chunk = 0; chunk < 3; chunk++)
					{
						int offset = chunk * 8;
						csp.processBlock(encryptedSeed, offset, bufTmp, 0);
						System.arraycopy(bufTmp, 0, result_tmp, offset, bufTmp.length);
					}
					this.cachedKey = new byte[result_tmp.length];
					System.arraycopy(result_tmp, 0, this.cachedKey, 0, result_tmp.length);
					// trim the 4 random bytes off and use this content as the
					// seed
					byte[] seed_tmp = new byte[20];
					System.arraycopy(result_tmp, 0, seed_tmp, 0, seed_tmp.length);
					this.seed = new byte[20];
					System.arraycopy(seed_tmp, 0, this.seed, 0, seed_tmp.length);
				}
				else if (this.keyMaterial.length == 32)
				{
					// decrypt the key block by block (ECB)
					TripleDesEngine csp = new TripleDesEngine();
					csp.init(false, dkp);
					byte[] result_tmp = new byte[32];
					byte[] bufTmp = new byte[8];
					for (int chunk = 0; chunk < 4; chunk++)
					{
						int offset = chunk * 8;
						csp.processBlock(encryptedSeed, offset, bufTmp, 0);
						System.arraycopy(bufTmp, 0, result_tmp, offset, bufTmp.length);
					}
					this.cachedKey = new byte[result_tmp.length];
					System.arraycopy(result_tmp, 0, this.cachedKey, 0, result_tmp.length);
					byte[] seed_tmp = new byte[32];
					System.arraycopy(result_tmp, 0, seed_tmp, 0, seed_tmp.length);
					this.seed = new byte[32];
					System.arraycopy(seed_tmp, 0, this.seed, 0, seed_tmp.length);
				}
			}
			else
			{
				DesKeyParameterSpec dcps = new DesKeyParameterSpec(dkp, iv);
				DesCipher csp = new DesCipher();
				// If the cipher cannot be set up, -1 is returned and no fields below this point
				// are changed.
				if (!csp.init("1.2.840.113549.3.7", dcps)) // match the rfc for des3
				{
					return -1;
				}
				boolean res = true;
				try
				{
					res = csp.decrypt(encryptedSeed, 0, encryptedSeed.length);
				}
				catch (Exception e)
				{
					// A decryption exception is reported as -1 in mode 1 and as 1 (wrong PIN)
					// otherwise.
					if (result)
					{
						return -1;
					}
					else
					{
						return 1;
					}
				}
				// In mode 1 a failed decryption keeps the ciphertext and sets keyState 1, and the
				// seed becomes 24 random bytes, so OTPs do not come from the real seed until it is
				// unlocked.
				if (result && !res)
				{
					this.keyState = 1; // lazy keys
					this.keyMaterial = new byte[encryptedSeed.length];
					System.arraycopy(encryptedSeed, 0, this.keyMaterial, 0, encryptedSeed.length);
					// use a random placeholder seed until the key can be unlocked
					this.seed = new byte[24];
					SecureRandomSource srs = new SecureRandomSource();
					srs.nextBytes(this.seed);
				}
				else
				{
					if (!result && !res)
					{
						return 1;
					}
					else
					{
						this.seed = csp.getOutput();
					}
				}
			}
		}
		catch (NumberFormatException e)
		{
			// Malformed numeric fields surface as IOException with the parse message.
			throw new IOException("Error in reviving Persistence object. Number Format Exception: ["
					+ e.getMessage() + "]");
		}
		catch (IOException e)
		{
			throw new IOException("Error in reviving Persistence object. Exception: [" + e.getMessage()
					+ "]");
		}
		System.out.println(">> resurrect ok");
		return 0;
	}

	/**
	 * @return Initial counter's value.
	 */
	public long getInitialCounter()
	{
		return this.initialCounter;
	}

	/**
	 * @return One-time password generated.
	 * @throws OtpAlgorithmException
	 * @throws OtpGenerationException
	 * @throws TokenStateException
	 **/
	public String generateOtp() throws OtpAlgorithmException, OtpGenerationException, TokenStateException
	{
		// Generation in either mode stamps lastUsedTime first.
		this.lastUsedTime = (new Date()).getTime();
		if (this.tokenMode == 0)
		{
			/**
			 * HOTP
			 */
			String hotp = HotpAlgorithm.generateOtp(this.seed, this.counter, this.otpDigits,
					Device.initialized, Device.digits);
			if (hotp == null)
			{
				throw new OtpGenerationException("HOTP One-Time Password generation algorithm returned null");
			}

			this.counter++;
			return hotp;
		}
		else if (this.tokenMode == 1)
		{
			try
			{
				return generateTotpNow();
			}
			catch (Exception e)
			{
				// Any TOTP failure is wrapped and its original message is dropped.
				throw new OtpGenerationException("TOTP Algorithm");
			}
		}
		else
		{
			throw new TokenStateException("Token Mode: [" + this.tokenMode
					+ "] (Event=0 | Time=1) not " + "initialized or unknown in Device object");
		}
	}

	/**
	 * @param challengeParts
	 * @return One-time password.
	 * @throws OtpAlgorithmException
	 * @throws OtpGenerationException
	 * @throws TokenStateException
	 **/
	public String generateOtpFromParts(String[] challengeParts) throws OtpAlgorithmException, OtpGenerationException,
			TokenStateException
	{
		// Mode 0 uses counter-based OCRA, which advances the counter; mode 1 uses time-based OCRA,
		// which does not.
		this.lastUsedTime = (new Date()).getTime();
		if (this.tokenMode == 0)
		{
			return computeOcraFromParts(challengeParts);
		}
		else if (this.tokenMode == 1)
		{
			return computeOcraWithTime(challengeParts);
		}
		else
		{
			throw new TokenStateException("Token Mode: [" + this.tokenMode
					+ "] (Event=0 | Time=1) not initialized or unknown in Device object");
		}
	}

	public void clearKeyMaterial()
	{
		// Only the reference is dropped; with keyState 0 the next serialize re-derives the key and
		// re-encrypts the seed.
		this.keyMaterial = null;
	}

	/**
	 * Serializes the device, protecting the key material with the PIN code.
	 * 
	 * @return
	 */
	public byte[] serialize(String pinCode) throws IOException, OtpGenerationException
	{
		byte[] localEncryptedKey = null;
		byte[] lKeyMaterial = null;
		// With keyState 1 the ciphertext kept by restore is written back unchanged, and the
		// non-dotted layout also reuses the stored encrypted key.
		if (this.keyState == 1)
		{ // if keyState is already set, then just use the previously encrypted
			// key.
			lKeyMaterial = this.keyMaterial;
			if (!this.legacyFormat)
			{
				localEncryptedKey = this.encryptedKey;
			}
		}
		else if (this.keyMaterial == null)
		{
			String pinCodeExp = this.pinCode;
			// Same pinCodeExp and iteration table as the dotted branch of restore, so that restore
			// can derive the same key.
			if (this.pinCode.length() == 16)
			{
				pinCodeExp = Device.appendCheckDigit(this.pinCode);
			}
			String pinTypeDigit = pinCodeExp.substring(0, 1);
			int pinType = Integer.parseInt(pinTypeDigit);
			if (pinType < 0 || pinType > 3)
				pinType = 0; // unknown key derivation parm
			// force back to something realistic
			if (pinType == 0)
				DerivationSettings.iterationCount = 1000;
			else if (pinType == 1)
				DerivationSettings.iterationCount = 500;
			else if (pinType == 2)
				DerivationSettings.iterationCount = 50;
			else if (pinType == 3)
				DerivationSettings.iterationCount = 10000;
			KeyDerivation key = new KeyDerivation(pinCode.getBytes(), pinCodeExp.getBytes(),
					DerivationSettings.iterationCount);
			DerivationSettings.iterationCount = 5000; // default back to standard
			byte[] localkey = key.deriveKey(24); // 24 bytes for des3
			byte[] keydata = new byte[24];
			System.arraycopy(localkey, 0, keydata, 0, keydata.length);
			// extract the IV from the same buffer as the key
			byte[] iv = new byte[8];
			System.arraycopy(keydata, 0, iv, 0, iv.length);
			DesKeyParams dkp = new DesKeyParams(keydata);
			byte[] src;
			if (this.cachedKey != null)
			{
				// The cached block from restore keeps its original padding bytes, so a 24-byte
				// block is re-encrypted with no new random data.
				src = this.cachedKey; // use the cached key when present
			}
			else
			{
				src = this.seed;
			}
			// A 20-byte source is padded to 24 bytes with 4 random bytes, a 24-byte source is
			// copied as it is, and the three ECB blocks give 24 bytes of ciphertext.
			if (src.length == 20 || src.length == 24)
			{
				SecureRandomSource srs = new SecureRandomSource();
				byte[] randData = new byte[4];
				srs.nextBytes(randData);
				byte[] SeedBuf;
				if (src.length == 20)
				{
					SeedBuf = new byte[24];
				}
				else
				{
					SeedBuf = new byte[src.length];
				}
				System.arraycopy(src, 0, SeedBuf, 0, src.length);
				// now fill up the seed buffer
				if (src.length == 20)
				{
					System.arraycopy(randData, 0, SeedBuf, src.length, randData.length);
				}
				// setup a simple ECB cipher with no padding
				TripleDesEngine csp = new TripleDesEngine();
				csp.init(true, dkp);
				byte[] result = new byte[SeedBuf.length];
				byte[] bufTmp = new byte[8];
				for (int chunk = 0; chunk < 3; chunk++)
				{
					int offset = chunk * 8;
					csp.processBlock(SeedBuf, offset, bufTmp, 0);
					System.arraycopy(bufTmp, 0, result, offset, bufTmp.length);
				}
				localEncryptedKey = new byte[result.length];
				System.arraycopy(result, 0, localEncryptedKey, 0, result.length);
				this.keyMaterial = new byte[result.length];
				System.arraycopy(localEncryptedKey, 0, this.keyMaterial, 0, localEncryptedKey.length);
			}
			else if (src.length == 32)
			{
				SecureRandomSource srs = new SecureRandomSource();
				byte[] randData = new byte[4];
				srs.nextBytes(randData);
				byte[] SeedBuf;
				SeedBuf = new byte[32];
				System.arraycopy(src, 0, SeedBuf, 0, src.length);
				// setup a simple ECB cipher with no padding
				TripleDesEngine csp = new TripleDesEngine();
				csp.init(true, dkp);
				byte[] result = new byte[SeedBuf.length];
				byte[] bufTmp = new byte[8];
				for (int chunk = 0; chunk < 4; chunk++)
				{
					int offset = chunk * 8;
					csp.processBlock(SeedBuf, offset, bufTmp, 0);
					System.arraycopy(bufTmp, 0, result, offset, bufTmp.length);
				}
				localEncryptedKey = new byte[result.length];
				System.arraycopy(result, 0, localEncryptedKey, 0, result.length);
				this.keyMaterial = new byte[result.length];
				System.arraycopy(localEncryptedKey, 0, this.keyMaterial, 0, localEncryptedKey.length);
			}
			if (this.mode == 0)
			{
				/**
				 * Compute a checksum or a strict hash.
				 */
				ChecksumCalculator cs = new ChecksumCalculator();
				byte[] buffer = pinCode.getBytes();
				cs.update(buffer, 0, buffer.length);
				// The checksum of the user PIN lets a mode-0 restore reject a wrong PIN before
				// decrypting.
				this.checksum = cs.digest();
			}
			else
			{
				this.checksum = null;
			}
		}
		// The plaintext cache is zeroed after use, so a later serialize falls back to seed.
		if (cachedKey != null)
		{
			byte[] zeros = new byte[cachedKey.length];
			System.arraycopy(zeros, 0, cachedKey, 0, zeros.length);
			cachedKey = null;
		}
		// Write the record to the persistent storage
		ByteArrayOutputStream bOs = new ByteArrayOutputStream();
		DataOutputStream dOs = new DataOutputStream(bOs);
		// This layout starts with the creation time instead of a dotted version, which is how
		// restore recognises it; the version comes last.
		if (this.keyState == 1 && !this.legacyFormat)
		{
			try
			{
				dOs.writeUTF(String.valueOf(this.getCreationTime()));
				dOs.writeUTF(String.valueOf(this.getLastUsedTime()));
				dOs.writeUTF(String.valueOf(this.getTokenMode()));
				dOs.writeUTF(String.valueOf(this.hashLength));
				dOs.writeUTF(String.valueOf(this.otpDigits));
				dOs.writeUTF(String.valueOf(this.timeStep));
				dOs.writeUTF(String.valueOf(this.getInitialCounter()));
				dOs.writeUTF(String.valueOf(this.getCounter()));
				dOs.writeUTF(this.label);
				dOs.writeUTF(this.getPinCode());
				dOs.writeUTF(this.getDisplayName());
				dOs.writeUTF(this.deviceId);
				dOs.writeUTF(new String(HexCodec.encode(this.keyMaterial)));
				dOs.writeUTF(new String(HexCodec.encode(localEncryptedKey)));
				dOs.writeUTF(this.version);
				dOs.flush();
			}
			catch (IOException e)
			{
				throw new IOException("Error in creating Persistence object. Exception: [" + e.getMessage()
						+ "]");
			}
		}
		else
		{
			// derive a challenge from the last 8 digits of the creation time
			String ct = String.valueOf(this.creationTime);
			ct = ct.substring(ct.length() - 8, ct.length());
			// The zero-counter OCRA response over that challenge is a value that depends only on
			// seed, otpDigits and creation time, so it is the same on every serialize.
			String challenge = Device.this.computeOcraPreservingCounter(ct);
			String pinCodeExp = this.pinCode;
			if (this.pinCode.length() == 16)
			{
				pinCodeExp = Device.appendCheckDigit(this.pinCode);
			}
			int pinType;
			String pinTypeDigit = pinCodeExp.substring(0, 1);
			pinType = Integer.parseInt(pinTypeDigit);
			if (pinType < 0 || pinType > 3)
				pinType = 0; // unknown key derivation parm
			// force back to something realistic
			switch (pinType)
			{
				case 0:
					DerivationSettings.iterationCount = 1000;
					break;
				case 1:
					DerivationSettings.iterationCount = 500;
					break;
				case 2:
					DerivationSettings.iterationCount = 50;
					break;
				case 3:
					DerivationSettings.iterationCount = 10000;
					break;
				default:
					break;
			}
			   /**
			    * Generate the key
			    */
			KeyDerivation key = new KeyDerivation(challenge.getBytes(), pinCodeExp.getBytes(),
					DerivationSettings.iterationCount);
			DerivationSettings.iterationCount = 5000; // default back to standard
			byte[] localkey = key.deriveKey(24); // 24 bytes for des3
			byte[] keydata = new byte[24];
			System.arraycopy(localkey, 0, keydata, 0, keydata.length);
			// extract the IV from the same buffer as the key
			byte[] iv = new byte[8];
			System.arraycopy(keydata, 0, iv, 0, iv.length);
			// process the IV and the key
			// create a parameter set to be used to configure the algorithm for use
			DesKeyParams dkp = new DesKeyParams(keydata);
			DesKeyParameterSpec dcps = new DesKeyParameterSpec(dkp, iv);
			DesCipher csp = new DesCipher();
			if (!csp.init("1.2.840.113549.3.7", dcps)) // match the rfc
			{
				throw new OtpGenerationException("3DES ENCRYPTION FAILED");
			}
			byte[] buffer = pinCode.getBytes();
			if (!csp.encrypt(buffer, 0, buffer.length))
			{
				throw new OtpGenerationException("3DES ENCRYPTION FAILED");
			}
			localEncryptedKey = csp.getOutput();
			try
			{
				// Field order must match the dotted branch of restore exactly.
				dOs.writeUTF("2.0.1.8");
				dOs.writeUTF(String.valueOf(this.getCreationTime()));
				dOs.writeUTF(String.valueOf(this.getLastUsedTime()));
				dOs.writeUTF(String.valueOf(this.getTokenMode()));
				dOs.writeUTF(String.valueOf(this.hashLength));
				dOs.writeUTF(String.valueOf(this.otpDigits));
				dOs.writeUTF(String.valueOf(this.timeStep));
				dOs.writeUTF(String.valueOf(this.getInitialCounter()));
				dOs.writeUTF(String.valueOf(this.getCounter()));
				dOs.writeUTF(this.getPinCode());
				dOs.writeUTF(String.valueOf(this.getTimeWindow()));
				dOs.writeUTF(String.valueOf(this.pinRequired));
				if (this.pinRequired == 1)
				{
					dOs.writeUTF(this.getDisplayName());
				}
				// Only in mode 0 are the encrypted PIN and checksum written after the mode.
				dOs.writeUTF(new String(HexCodec.encode(this.keyMaterial)));
				dOs.writeUTF(String.valueOf(this.mode));
				if (this.mode == 0)
				{
					// checksum is only stored for mode 0
					dOs.writeUTF(new String(HexCodec.encode(localEncryptedKey)));
					dOs.writeUTF(new String(HexCodec.encode(this.checksum)));
				}
				dOs.writeUTF(String.valueOf(this.algorithmType));
				dOs.writeUTF(String.valueOf(this.strictMode));
				dOs.flush();
			}
			catch (IOException e)
			{
				throw new IOException("Error in creating Persistence object. Exception: [" + e.getMessage()
						+ "]");
			}
		}
		// keyMaterial is zeroed after writing unless keyState is 1, where it is the only copy of
		// the ciphertext that restore could not decrypt.
		if (this.keyMaterial != null && this.keyState != 1)
		{
			byte[] zeros = new byte[this.keyMaterial.length];
			System.arraycopy(zeros, 0, this.keyMaterial, 0, zeros.length);
			this.keyMaterial = null;
		}
		if (this.checksum != null)
		{
			byte[] zeros = new byte[this.checksum.length];
			System.arraycopy(zeros, 0, this.checksum, 0, zeros.length);
			this.checksum = null;
		}
		// The freshly built encrypted PIN is zeroed, but the array shared with encryptedKey is
		// kept for the next keyState-1 serialize.
		if (localEncryptedKey != null && localEncryptedKey != this.encryptedKey)
		{
			byte[] zeros = new byte[localEncryptedKey.length];
			System.arraycopy(zeros, 0, localEncryptedKey, 0, zeros.length);
		}
		return bOs.toByteArray();
	}

	/**
	 * This method is used for generating the window OTPs that are needed for
	 * the resync protocol
	 * 
	 * @return the TOTPs for 60 and 30 seconds before now
	 * @throws OtpAlgorithmException
	 * @throws TokenStateException
	 * @throws OtpGenerationException
	 * @throws Exception 
	 **/
	public String[] getWindowOtps() throws OtpAlgorithmException, OtpGenerationException, TokenStateException, Exception
	{
		// Only time-based tokens have window values.
		if (this.tokenMode == 0) //0 == event based   1 == time based
		{
			throw new Exception("Event type token not supported.");
		}
		long value = System.currentTimeMillis();
		System.out.println(">> -60000L , -30000L");
		// The TOTP values are taken at 60 and 30 seconds before now, the older first; with a
		// 30-second step these are the two steps before the current one.
		String prev = computeTotp(value - 60000L);
		String current = computeTotp(value - 30000L);
		return new String[] { prev, current };
	}

	public int getTimeWindow()
	{
		return this.timeWindow;
	}

	public long getCounter()
	{
		// This is the next counter value HOTP or counter-based OCRA will use.
		return this.counter;
	}

	public String getPinCode()
	{
		return this.pinCode;
	}

	public int getMode()
	{
		return this.mode;
	}

	/**
	 * @return
	 */
	public long getCreationTime()
	{
		return this.creationTime;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName()
	{
		return this.displayName;
	}

	/**
	 * @return
	 */
	public long getLastUsedTime()
	{
		return this.lastUsedTime;
	}

	/**
	 * @return
	 */
	public String getVersion()
	{
		return this.version;
	}
}
