/*
 * Encrypts and decrypts byte data with keys kept in the Android keystore under a caller-given
 * alias, and picks the scheme by platform level. On API 23 and above, except where the release
 * string is exactly "6.0", the alias names a keystore AES-256 key used in CBC mode, and the IV
 * sits in a private preferences file under the przf prefix plus "23b". Otherwise the alias names
 * an RSA key pair that wraps a locally made AES key and IV, stored under the prefix plus "23a" and
 * "23b". Callers create the key with initEncryptor, then encrypt, which writes the values that
 * later decrypt calls read back with the same alias and prefix. All key material lives in the
 * keystore and the "local" preferences; the shared instance holds only a Context.
 */
package com.telrinia.ezbio.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class Encryptor
{

	/**
	 * Single shared object returned by getInstance; it holds no keys itself.
	 */
	private static Encryptor instance;

	/**
	 * Context from the first getInstance call; used to open the "local" preferences and, below API
	 * 23, to build the RSA key spec.
	 */
	private Context context;

	private Encryptor()
	{

	}

	/**
	 * Creates the instance on first use; once instance is set, later calls return it unchanged and
	 * their context argument is not stored.
	 */
	public static Encryptor getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (Encryptor.class)
			{
				instance = new Encryptor();
				instance.context = context;
			}
		}
		return instance;
	}

	/**
	 * Must run before encryptData, because encryptWithAes, unlike encryptBytesWithAes, does not
	 * create a missing key and returns null without one.
	 */
	public void initEncryptor(String alias)
	{
		ensureKeyExists(alias);
	}

	/**
	 * Creates a key under alias only when the keystore has no entry for it, so repeat calls keep
	 * the existing key; failures are printed and swallowed, and the caller gets no signal.
	 */
	private void ensureKeyExists(String alias)
	{
		try
		{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);

			if (!ks.containsAlias(alias))
			{
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				// The RSA certificate made below is valid from now for 30 years.
				end.add(Calendar.YEAR, 30);

				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

				// The same version test appears in every encrypt and decrypt path; the key type
				// made here and the cipher scheme used there must agree, so a change must be made
				// in all of them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Build.VERSION.RELEASE.equals("6.0"))
				{

					KeyGenerator keyGenerator;
					keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
					// Randomized encryption is turned off so encryption may start with the IV read
					// from preferences; with it on, the keystore rejects a caller-supplied IV for
					// encryption.
					keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
							.setKeySize(256).setRandomizedEncryptionRequired(false).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());

					SecretKey key = keyGenerator.generateKey();

					System.out.println("init keystore 2 complete.....");

				}
				else
				{
					// 2048-bit RSA pair with a self-signed certificate for CN=alias and serial 10;
					// its public key wraps and its private key unwraps the software AES key and
					// IV.
					kpg.initialize(new KeyPairGeneratorSpec.Builder(context).setAlias(alias).setSubject(new X500Principal("CN=" + alias))
							.setSerialNumber(BigInteger.TEN).setStartDate(start.getTime()).setEndDate(end.getTime()).setKeySize(2048).build());
					kpg.generateKeyPair();
				}

			}

		}
		catch (Exception e)
		{
			System.out.println("===========>initkeystore exception:" + e.getMessage());
			e.printStackTrace();
		}

		System.out.println(">> [" + alias + "] initialized...");

	}

	public String encryptData(byte[] input, String alias, String przf)
	{
		return encryptWithAes(input, alias, przf);
	}

	/**
	 * Returns Base64 ciphertext without line breaks, or null if any step fails, since every
	 * exception is caught here.
	 */
	private String encryptWithAes(byte[] input, String alias, String przf)
	{
		SecretKey key = null;

		String out = null;

		long start = System.currentTimeMillis();

		try
		{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Build.VERSION.RELEASE.equals("6.0"))
			{
				System.out.println(">> using aes 2...");
				// If alias has no entry, getEntry gives null and this call throws, so the method
				// returns null.
				key = ((KeyStore.SecretKeyEntry) ks.getEntry(alias, null)).getSecretKey();
				Cipher cipherOut = Cipher.getInstance("AES/CBC/PKCS7Padding");
				// The first encryption under a prefix lets the cipher pick a random IV and saves
				// it unwrapped in Base64; every later encryption and decryption under that prefix
				// uses that same saved IV.
				String storedIv = getPreference(przf + "23b");
				if (storedIv == null)
				{
					cipherOut.init(Cipher.ENCRYPT_MODE, key);
					byte[] iv = cipherOut.getIV();
					putPreference(przf + "23b", Base64.encodeToString(iv, Base64.NO_WRAP));
				}
				else
				{
					cipherOut.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(Base64.decode(storedIv, Base64.DEFAULT)));
				}

				out = Base64.encodeToString(cipherOut.doFinal(input), Base64.NO_WRAP);

				System.out.println("encryptData 2 complete.....");
			}
			else
			{
				// ret[0] is the ciphertext, ret[1] and ret[2] the newly wrapped key and IV; these
				// are null when stored values were reused, and so are not rewritten.
				String[] ret = encryptPre23(input, alias, przf);

				if (ret == null || ret.length != 3)
					return null;

				if (ret[1] != null)
					putPreference(przf + "23a", ret[1]);

				if (ret[2] != null)
					putPreference(przf + "23b", ret[2]);

				out = ret[0];
				System.out.println(">>> encrypt 1 completed....");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			System.out.println(">> a1 finally completed....");
			long stop = System.currentTimeMillis();
		}

		return out;
	}

	public byte[] encryptDataToBytes(byte[] input, String alias, String przf) throws Exception
	{
		return encryptBytesWithAes(input, alias, przf);
	}

	/**
	 * Same scheme as encryptWithAes, but it returns raw cipher bytes, rethrows failures instead of
	 * returning null, and creates the key if the alias is missing.
	 */
	private byte[] encryptBytesWithAes(byte[] input, String alias, String przf) throws Exception
	{
		SecretKey key = null;

		try
		{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);

			if (!ks.containsAlias(alias))
			{
				System.out.println(">> [" + alias + "] not found...");
				ensureKeyExists(alias);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Build.VERSION.RELEASE.equals("6.0"))
			{
				key = ((KeyStore.SecretKeyEntry) ks.getEntry(alias, null)).getSecretKey();
				Cipher cipherOut = Cipher.getInstance("AES/CBC/PKCS7Padding");

				String iv = getPreference(przf + "23b");
				if (iv == null)
				{
					cipherOut.init(Cipher.ENCRYPT_MODE, key);
					byte[] inBytes = cipherOut.getIV();
					putPreference(przf + "23b", Base64.encodeToString(inBytes, Base64.NO_WRAP));
				}
				else
				{
					byte[] inBytes = Base64.decode(iv, Base64.DEFAULT);
					IvParameterSpec ivParams = new IvParameterSpec(inBytes);
					cipherOut.init(Cipher.ENCRYPT_MODE, key, ivParams);
				}

				ByteArrayInputStream byteIn = new ByteArrayInputStream(input);
				CipherInputStream cis = new CipherInputStream(byteIn, cipherOut);
				ByteArrayOutputStream buff = new ByteArrayOutputStream();

				// The buffer is sized to the whole padded output, e.g. 20 input bytes pad to 32;
				// the loop still copies chunk by chunk until the stream reports -1.
				byte[] encIn = new byte[cipherOut.getOutputSize(input.length)];
				int chunk = 0;

				while ((chunk = cis.read(encIn)) > -1)
				{
					buff.write(encIn, 0, chunk);
				}

				byteIn.close();
				return buff.toByteArray();
			}
			else
			{
				String[] ret = encryptPre23(input, alias, przf);

				if (ret == null || ret.length != 3)
					return null;

				if (ret[1] != null)
					putPreference(przf + "23a", ret[1]);

				if (ret[2] != null)
					putPreference(przf + "23b", ret[2]);

				// The software-key helper returns Base64 text, so it is decoded here to keep the
				// byte-array result.
				return Base64.decode(ret[0], Base64.DEFAULT);
			}
		}
		catch (Exception e)
		{
			System.out.println(">>Exception encrypting data.. " + e.getMessage());
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Encrypts with a software AES key and IV that are reused when the stored values unwrap to the
	 * expected sizes, and made fresh otherwise; returns null on any failure.
	 */
	private String[] encryptPre23(byte[] input, String alias, String przf)
	{

		try
		{
			String rkey = null;
			String riv = null;

			// "23a" holds the RSA-wrapped AES key, "23b" the RSA-wrapped IV
			String keypre23 = getPreference(przf + "23a");
			byte[] keybytes = rsaDecrypt(keypre23, alias);

			if ((keybytes == null || keybytes.length != 32))
			{
				AesCbcWithIntegrity.PrngFixes.apply();
				// 16 random bytes become 32 hex characters whose UTF-8 bytes, 32 of them, form an
				// AES-256 key; %02x prints negative bytes as two digits too, e.g. -1 as ff, so the
				// length is always 32.
				keybytes = AesCbcWithIntegrity.generateRandomBytes(16);

				StringBuffer buff = new StringBuffer();
				for (int i = 0; i < 16; i++)
				{
					buff.append(String.format("%02x", keybytes[i]));
				}

				rkey = buff.toString();
				keybytes = rkey.trim().getBytes("UTF-8");
			}

			SecretKeySpec key = new SecretKeySpec(keybytes, "AES");

			String ivpre23 = getPreference(przf + "23b");
			byte[] ivbytes = rsaDecrypt(ivpre23, alias);

			// Same pattern for the IV: 8 random bytes give 16 hex characters, the 16 bytes AES-CBC
			// needs.
			if (ivbytes == null || ivbytes.length != 16)
			{
				AesCbcWithIntegrity.PrngFixes.apply();
				ivbytes = AesCbcWithIntegrity.generateRandomBytes(8);

				StringBuffer buff = new StringBuffer();
				for (int i = 0; i < 8; i++)
				{
					buff.append(String.format("%02x", ivbytes[i]));
				}

				riv = buff.toString();
				ivbytes = riv.getBytes("UTF-8");
			}

			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec iv = new IvParameterSpec(ivbytes);
			c.init(Cipher.ENCRYPT_MODE, key, iv);
			keybytes = null;
			ivbytes = null;

			String text = Base64.encodeToString(c.doFinal(input), Base64.NO_WRAP);

			String pre23a = null;
			String pre23b = null;

			// Only newly made values are wrapped with the RSA public key; reused ones are already
			// in preferences.
			if (rkey != null)
			{
				pre23a = rsaEncrypt(rkey, alias);
			}
			if (riv != null)
			{
				pre23b = rsaEncrypt(riv, alias);
			}

			rkey = null;
			riv = null;

			String[] retVal = new String[3];

			retVal[0] = text;
			retVal[1] = pre23a;
			retVal[2] = pre23b;

			System.out.println(">>> encrypt 1.1 completed....");
			return retVal;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Takes Base64 text and returns plaintext, or null on failure; it must run under the same
	 * scheme, alias and prefix as the encryption.
	 */
	public byte[] decrypt(String input, String alias, String przf)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Build.VERSION.RELEASE.equals("6.0"))
		{
			return decryptBase64WithAes(input, alias, przf);
		}
		else
		{
			return decryptBase64Pre23(input, alias, przf);

		}
	}

	/**
	 * Same dispatch for raw cipher bytes, as produced by encryptDataToBytes.
	 */
	public byte[] decrypt(byte[] input, String alias, String przf)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Build.VERSION.RELEASE.equals("6.0"))
		{
			return decryptWithAes(input, alias, przf);
		}
		else
		{
			return decryptPre23(input, alias, przf);

		}
	}

	/**
	 * Any exception, such as a missing keystore entry or saved IV, is caught and yields null; null
	 * input also yields null.
	 */
	private byte[] decryptWithAes(byte[] input, String alias, String przf)
	{
		byte[] out = null;

		try
		{
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			SecretKey secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();

			String iv = getPreference(przf + "23b");

			byte[] ivRawBytes = Base64.decode(iv, Base64.DEFAULT);

			Cipher cipherIn = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipherIn.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivRawBytes));

			if (input != null)
			{

				ByteArrayInputStream byteIn = new ByteArrayInputStream(input);

				// OutputStream to get output bytes from CipherInputStream
				ByteArrayOutputStream buff = new ByteArrayOutputStream();
				int buffSize = 0;
				if (Build.VERSION.RELEASE.equals("6.0"))
					buffSize = 512;
				else
					buffSize = cipherIn.getOutputSize(input.length);

				byte[] decIn = new byte[buffSize];
				int chunk = 0;

				CipherInputStream cis = new CipherInputStream(byteIn, cipherIn);

				while ((chunk = cis.read(decIn)) > -1)
				{
					buff.write(decIn, 0, chunk);
				}

				out = buff.toByteArray();

				cis.close();

			}

		}
		catch (Exception e)
		{
			System.out.println(">> exception in decrypt " + e.getMessage());
			e.printStackTrace();
		}

		return out;

	}

	/**
	 * Single-shot variant: decodes the Base64 input and decrypts it with one doFinal call instead
	 * of a stream.
	 */
	private byte[] decryptBase64WithAes(String input, String alias, String przf)
	{
		byte[] out = null;

		try
		{
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			SecretKey secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();

			String iv = getPreference(przf + "23b");

			byte[] ivRawBytes = Base64.decode(iv, Base64.DEFAULT);

			Cipher cipherIn = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipherIn.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivRawBytes));

			byte[] input2 = Base64.decode(input, Base64.DEFAULT);

			if (input2 != null)
			{
				out = cipherIn.doFinal(input2);
				System.out.println("decrypt 2 complete.....");
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return out;
	}

	/**
	 * Unwraps the stored key and IV with the RSA private key and requires exactly 32 and 16 bytes,
	 * the sizes encryptPre23 makes; unlike encryption it never makes new ones, so with nothing
	 * stored it returns null.
	 */
	private byte[] decryptPre23(byte[] encrypted, String alias, String przf)
	{
		System.out.println(">> pre23 " + przf + ", " + alias);

		byte[] out = null;

		try
		{
			byte[] keybytes = rsaDecrypt(getPreference(przf + "23a"), alias);

			if (keybytes == null || keybytes.length != 32)
				throw new Exception("Unable to decrypt data... key not found....");

			byte[] ivs = rsaDecrypt(getPreference(przf + "23b"), alias);
			if (ivs == null || ivs.length != 16)
				throw new Exception("Unable to decrypt data... iv not found....");

			SecretKeySpec secretKey = new SecretKeySpec(keybytes, "AES");

			Cipher cher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivs));

			out = cher.doFinal(encrypted);

			System.out.println(">> decrypt 1.2 completed...");

		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(">> decryptPre23 exception " + e.getMessage());
		}

		return out;
	}

	/**
	 * Base64 counterpart of decryptPre23 with the same size checks and null result on failure.
	 */
	private byte[] decryptBase64Pre23(String encrypted, String alias, String przf)
	{
		byte[] out = null;

		try
		{
			byte[] keybytes = rsaDecrypt(getPreference(przf + "23a"), alias);

			if (keybytes == null || keybytes.length != 32)
				throw new Exception("Unable to decrypt data... key not found....");

			byte[] ivs = rsaDecrypt(getPreference(przf + "23b"), alias);
			if (ivs == null || ivs.length != 16)
				throw new Exception("Unable to decrypt data... iv not found....");

			SecretKeySpec secretKey = new SecretKeySpec(keybytes, "AES");
			Cipher cher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivs));
			out = cher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
			System.out.println(">> decrypt 1.2 completed...");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return out;
	}

	/**
	 * Wraps the UTF-8 bytes of a hex string with the alias's RSA public key and returns Base64, or
	 * null on failure; 32 characters fit within one 2048-bit PKCS#1 block.
	 */
	private String rsaEncrypt(String plainText, String alias)
	{
		String ret = null;

		try
		{
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);

			Cipher pak = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
			PublicKey publicKey = null;

			// At API 23 exactly, the public key is rebuilt from its X.509 encoding through a
			// KeyFactory before use; other levels use the certificate key directly.
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M)
			{
				publicKey = privateKeyEntry.getCertificate().getPublicKey();
			}
			else
			{
				PublicKey certPublicKey = privateKeyEntry.getCertificate().getPublicKey();
				KeyFactory fact = KeyFactory.getInstance(certPublicKey.getAlgorithm());
				X509EncodedKeySpec pks = new X509EncodedKeySpec(certPublicKey.getEncoded());
				publicKey = fact.generatePublic(pks);
			}

			pak.init(Cipher.ENCRYPT_MODE, publicKey);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, pak);
			cipherOutputStream.write(plainText.getBytes("UTF-8"));
			cipherOutputStream.close();

			ret = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);

			System.out.println(">>> encrypt 1.2 completed....");

		}
		catch (Exception e)
		{
			System.out.println(">> rsaEncrypt exception " + e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns null for null input or any failure, else the unwrapped bytes; callers check the
	 * length to decide whether the stored value is usable.
	 */
	private byte[] rsaDecrypt(String in, String alias)
	{
		if (in == null)
			return null;

		byte[] result = null;
		try
		{
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			byte[] bytes = Base64.decode(in, Base64.DEFAULT);

			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);

			Cipher pak = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			pak.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

			CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(bytes), pak);
			ArrayList<Byte> values = new ArrayList<Byte>();
			int nextByte;
			// Reads one byte at a time into a list, so the plaintext size need not be known ahead.
			while ((nextByte = cipherInputStream.read()) != -1)
			{
				values.add((byte) nextByte);
			}
			result = new byte[values.size()];
			for (int i = 0; i < result.length; i++)
			{
				result[i] = values.get(i).byteValue();
			}

			System.out.println(">> decrypt 1.1 completed....");
		}
		catch (Exception e)
		{
			System.out.println("===========> exception in rsaDecrypt " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * commit writes synchronously, so the IV or wrapped key is stored before the ciphertext is
	 * returned to the caller.
	 */
	private void putPreference(String key, String value)
	{

		SharedPreferences.Editor editor = context.getSharedPreferences("local", Context.MODE_PRIVATE).edit();
		editor.putString(key, value).commit();

	}

	/**
	 * Returns null when the key was never written, which callers use to tell a first encryption
	 * from a later one.
	 */
	private String getPreference(String key)
	{
		return context.getSharedPreferences("local", Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * Same key creation as ensureKeyExists, under whatever alias is passed, with the same
	 * swallowing of errors.
	 */
	public void initEnrollmentImageKeyStore(String alias)
	{
		try
		{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);

			if (!ks.containsAlias(alias))
			{
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				end.add(Calendar.YEAR, 30);

				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Build.VERSION.RELEASE.equals("6.0"))
				{

					KeyGenerator keyGenerator;
					keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
					keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
							.setKeySize(256).setRandomizedEncryptionRequired(false).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());

					SecretKey key = keyGenerator.generateKey();

					System.out.println("init keystore 2 complete.....");

				}
				else
				{
					kpg.initialize(new KeyPairGeneratorSpec.Builder(context).setAlias(alias).setSubject(new X500Principal("CN=" + alias))
							.setSerialNumber(BigInteger.TEN).setStartDate(start.getTime()).setEndDate(end.getTime()).setKeySize(2048).build());
					kpg.generateKeyPair();
				}
			}

		}
		catch (Exception e)
		{
			System.out.println("===========>initkeystore exception:" + e.getMessage());
			e.printStackTrace();
		}

		System.out.println(">> initEnrollmentImageKeyStore [" + alias + "] initialized..");
	}

}
