/*
 * Keeps a PIN on the device by encrypting it with an RSA key pair held in the Android keystore and
 * storing the result, Base64-encoded, in shared preferences. initKeys must run first: encryptData
 * returns null when the alias read from resources has no key, and decryptData then has no entry to
 * use. securePIN writes the value through encryptData, getSecuredPIN reads it back through
 * decryptData, and validatePIN compares against that result. Padding, provider and key handling
 * differ below, at and above API level 23, and the encrypt and decrypt paths choose matching
 * settings so data written by one can be read by the other. Failures are logged and turned into
 * false or null rather than thrown.
 */
package com.telrinia.android.eztoken.utils;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.icicibank.icicidigitaltoken.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

public class KeystoreUtil {

    private KeystoreUtil() {

    }

    /**
     * Returns the sole enum constant's instance; it is built once, on first use, and shared by
     * every caller.
     */
    public static KeystoreUtil getInstance(Context context) {
        return SingletonClass.InnerEnum.values()[0].instance;
    }

    /**
     * Only checks that some entry exists under the alias, not its type or usability; any keystore
     * error yields false.
     */
    public boolean isKeystoreInitialized(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String alias = context.getString(R.string.keystoreAlias);
            boolean containsAlias = keyStore.containsAlias(alias);
            return containsAlias;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Idempotent: when the alias is already present nothing is generated and true is still
     * returned; false comes only when loading the keystore or generating the pair throws.
     */
    public boolean initKeys(Context context) {
        String alias = context.getString(R.string.keystoreAlias);
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (!keyStore.containsAlias(alias)) {

                EzTokenApplication.printLog(">> keystore not present...");
                final Calendar calGenerator = Calendar.getInstance();
                final Calendar calExpirer = Calendar.getInstance();
                calExpirer.add(Calendar.YEAR, 30);

                final String ALGO_NAME = KeyProperties.KEY_ALGORITHM_RSA;
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGO_NAME, "AndroidKeyStore");

                // Below API 23 the legacy spec is used; it needs a self-signed certificate, so a
                // subject of CN plus the alias, serial number 10 and a validity from now to 30
                // years on are supplied.
                if (Build.VERSION.SDK_INT < 23) {
                    KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(alias)
                            .setSubject(new X500Principal("CN=" + alias))
                            .setSerialNumber(BigInteger.TEN)
                            .setStartDate(calGenerator.getTime())
                            .setEndDate(calExpirer.getTime())
                            .setKeySize(2048)
                            .build();
                    kpg.initialize(keyPairGeneratorSpec);
                    kpg.generateKeyPair();
                } else {
                    // From API 23 the key is limited to encryption and decryption with OAEP
                    // padding and SHA-256 or SHA-512 digests, matching the OAEP mode that
                    // encryptData and decryptData choose on those versions.
                    kpg.initialize(new KeyGenParameterSpec.Builder(
                            alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            .setRandomizedEncryptionRequired(false)
                            .setKeySize(2048)
                            .build());
                    kpg.generateKeyPair();
                }

            } else {
                EzTokenApplication.printLog(">> keystore present...");
            }

            EzTokenApplication.printLog(">> keys initialized... returning true");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        EzTokenApplication.printLog(">> keys not initialized... returning false");
        return false;
    }

    //Save PIN for easy retrieval
    public void securePIN(Context context, byte[] pinBytes) {
        EzTokenApplication.printLog(">> securePIN enters..");
        // When encryption fails or no key exists, nothing is written, so any earlier stored value
        // is kept.
        byte[] encryptedData = encryptData(context, pinBytes);
        if (encryptedData == null) {
            EzTokenApplication.printLog(">> securePIN exits without saving..");
            return;
        }
        String encodedBundle = Base64.encodeToString(encryptedData, Base64.DEFAULT);
        // Mode 0 is private mode; apply writes asynchronously, so the value is visible in memory
        // at once but may not yet be on disk.
        context.getSharedPreferences("appSettings", 0)
                .edit()
                .putString("storageLocker", encodedBundle)
                .apply();
        EzTokenApplication.printLog(">> securePIN exits..");
    }

    //Retrieve securely saved PIN
    public String getSecuredPIN(Context context) {
        EzTokenApplication.printLog(">> getSecuredPIN enters..");
        String encodedBundle = context.getSharedPreferences("appSettings", 0).getString("storageLocker", null);
        if (encodedBundle != null) {
            try {
                // Reverses securePIN: Base64 decode, RSA decrypt, then read the bytes as UTF-8;
                // null is returned when nothing is stored, when decryption fails or when any step
                // throws.
                byte[] decodedBundle = Base64.decode(encodedBundle, Base64.DEFAULT);
                byte[] cipherText = decryptData(context, decodedBundle);
                if (cipherText == null) {
                    EzTokenApplication.printLog(">> getSecuredPIN exits with null...");
                    return null;
                }
                EzTokenApplication.printLog(">> getSecuredPIN exits...");
                return new String(cipherText, "UTF-8");
            } catch (Exception ex) {
                EzTokenApplication.printLog(">> getSecuredPIN exits with exception..." + ex.getMessage());
                ex.printStackTrace();
                return null;
            }
        }
        EzTokenApplication.printLog(">> getSecuredPIN final exits with null...");
        return null;
    }

    //Compare the given PIN with the securely saved one
    public boolean validatePIN(Context context, String pin) {
        String securedPIN = getSecuredPIN(context);
        // equals against a null stored value gives false, so with no saved PIN every check fails;
        // pin itself must be non-null.
        if (pin.equals(securedPIN)) {
            return true;
        }
        return false;
    }

    //Encrypt data to be saved for further use
    public byte[] encryptData(Context context, byte[] data) {
        // Returns the concatenated ciphertext blocks, or null when the alias has no key or any
        // step throws.
        String alias = context.getResources().getString(R.string.keystoreAlias);
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) {
                EzTokenApplication.printLog("==>> saving");
                // PKCS#1 v1.5 below API 23 and OAEP with SHA-256 from 23 on; decryptData picks the
                // same modes by version.
                String RSA_MODE = "RSA/ECB/PKCS1Padding";
                if (Build.VERSION.SDK_INT >= 23) {
                    RSA_MODE = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
                }

                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                PublicKey publicKey;
                // On API 23 only, the certificate's public key is rebuilt from its X.509 encoding
                // through a KeyFactory for its algorithm, and the Cipher gets that rebuilt key;
                // other versions use the certificate's key directly.
                if (Build.VERSION.SDK_INT != 23) {
                    publicKey = privateKeyEntry.getCertificate().getPublicKey();
                } else {
                    PublicKey unrestrictedPublicKey = privateKeyEntry.getCertificate().getPublicKey();
                    KeyFactory factory = KeyFactory.getInstance(unrestrictedPublicKey.getAlgorithm());
                    publicKey = factory.generatePublic(new X509EncodedKeySpec(unrestrictedPublicKey.getEncoded()));
                }

                Cipher cipher;
                // Below 23 the AndroidOpenSSL provider is requested by name; from 23 the default
                // provider lookup is used.
                if (Build.VERSION.SDK_INT < 23) {
                    cipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
                } else {
                    cipher = Cipher.getInstance(RSA_MODE);
                }

                boolean isOaepJustLoad = false;
                if (Build.VERSION.SDK_INT < 23) {
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                } else {
                    // Explicit OAEP parameters use SHA-256 for the main digest and SHA-1 for MGF1.
                    // decryptData passes the same ones, and they must match for decryption to
                    // succeed. If init with them throws, the cipher falls back to the mode's
                    // defaults and isOaepJustLoad records that.
                    try {
                        String strDigest = "SHA-256";
                        OAEPParameterSpec oaepParams = new OAEPParameterSpec(strDigest, "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);
                        cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams);
                        isOaepJustLoad = true;
                    } catch (Exception e) {
                        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                        isOaepJustLoad = false;
                    }
                }

                // RSA ciphers usually report a block size of 0, so the size comes from
                // getOutputSize(1), the modulus length in bytes: 256 for a 2048-bit key; 256 is a
                // multiple of 8, so no 11 is added and the chunk stays 256.
                int chunkSize = 0;
                if (cipher.getBlockSize() != 0) {
                    chunkSize = cipher.getBlockSize();
                } else {
                    int aveKeySize = (cipher.getOutputSize(1) % 8 == 0) ? cipher.getOutputSize(1) : (cipher.getOutputSize(1) + (isOaepJustLoad ? 0 : 11));
                    chunkSize = aveKeySize;
                }
                // With explicit OAEP parameters 66 bytes are taken off for padding: 256 − 66 =
                // 190, the most OAEP with SHA-256 (two 32-byte hashes plus 2) accepts in one
                // block.
                if (chunkSize > 0 && isOaepJustLoad) {
                    chunkSize -= 66;
                }

                // Sized once for the whole input; for RSA this is one modulus-sized block, and
                // each round writes the whole buffer, so every round appends one full block, e.g.
                // 256 bytes.
                byte[] outBuf = new byte[cipher.getOutputSize(data.length)];

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Ceiling division: a 4-byte PIN with a 190-byte chunk gives 0 + 1 = 1 round and a
                // 200-byte input gives 2; empty input gives 0 rounds and an empty result.
                int numberOfRounds = data.length / chunkSize + (data.length % chunkSize > 0 ? 1 : 0);
                int chn = 0, bataFrom = 0;

                for (chn = 0, bataFrom = 0; chn < numberOfRounds; chn++) {
                    int inSize = (data.length - bataFrom < chunkSize) ? (data.length - bataFrom) : chunkSize;
                    // update feeds the chunk and doFinal completes the block into outBuf; doFinal
                    // also resets the cipher so the next round starts a fresh RSA block.
                    int handleSize = cipher.update(data, bataFrom, inSize, outBuf, 0);
                    cipher.doFinal(outBuf, handleSize);
                    bataFrom += chunkSize;
                    byteArrayOutputStream.write(outBuf);
                }

                EzTokenApplication.printLog(">> saving success..");
                return byteArrayOutputStream.toByteArray();
            }
        } catch (Exception e) {
            EzTokenApplication.printLog(">> saving failed.. " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    //Decrypt saved data for further use
    public byte[] decryptData(Context context, byte[] data) {
        System.out.println("==>> reading enters... ");
        String RSA_MODE = "RSA/ECB/PKCS1Padding";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(context.getString(R.string.keystoreAlias), null);

            if (Build.VERSION.SDK_INT < 23) {
                RSA_MODE = "RSA/ECB/PKCS1Padding";
            } else {
                RSA_MODE = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
            }

            boolean isSuccess = false;
            Cipher cipher = null;
            try {
                // The AndroidOpenSSL provider is tried first on every version, initialised with
                // the mode's default parameters; only if that throws do the version-specific
                // fallbacks below run.
                cipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
                cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
                isSuccess = true;
            } catch (Exception ex) {
                EzTokenApplication.printLog(">>super exception 1 " + ex.getMessage());
            }
            boolean isOaepJustLoad = false;

            if (!isSuccess) {
                if (Build.VERSION.SDK_INT < 23) {
                    cipher = Cipher.getInstance(RSA_MODE);
                    cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
                } else {
                    // From 23 the fallback first tries the same explicit OAEP parameters
                    // encryptData uses, then a fresh Cipher with plain init if those are refused.
                    cipher = Cipher.getInstance(RSA_MODE);
                    try {
                        String strDigest = "SHA-256";
                        OAEPParameterSpec oaepParams = new OAEPParameterSpec(strDigest, "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);
                        cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey(), oaepParams);
                        isOaepJustLoad = true;
                        EzTokenApplication.printLog(">> reading init with oaep");
                    } catch (Exception e) {
                        cipher = Cipher.getInstance(RSA_MODE);
                        cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
                        EzTokenApplication.printLog(">> reading init without oaep");
                        isOaepJustLoad = false;
                    }
                }
            }

            // Computed as in encryptData but without the 66-byte reduction, since each stored
            // block is a full modulus length, e.g. 256 bytes.
            int chunkSize = 0;
            if (cipher.getBlockSize() > 0)
                chunkSize = cipher.getBlockSize();
            else {
                int aveKeySize = (cipher.getOutputSize(1) % 8 == 0) ? cipher.getOutputSize(1) : (cipher.getOutputSize(1) + (isOaepJustLoad ? 0 : 11));
                chunkSize = aveKeySize;
            }

            EzTokenApplication.printLog(">> chunkSize " + chunkSize);
            int outLength = data.length;
            // Floor division counts whole blocks only: a 512-byte input gives 2 rounds, and
            // trailing bytes shorter than a chunk are not decrypted.
            int numberOfRounds = outLength / chunkSize;//number of rounds
            int chn = 0, dataFrom = 0;
            byte[] inBuf;
            byte[] temp;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (chn = 0, dataFrom = 0; chn < numberOfRounds; chn++) {
                inBuf = new byte[chunkSize];
                System.arraycopy(data, dataFrom, inBuf, 0, inBuf.length);
                // Each block is decrypted on its own with doFinal, which resets the cipher for the
                // next block.
                temp = cipher.doFinal(inBuf);
                if (temp != null)
                    byteArrayOutputStream.write(temp);
                dataFrom += chunkSize;
            }

            byte byteArray[] = byteArrayOutputStream.toByteArray();
            EzTokenApplication.printLog(">> decrypted");
            return byteArray;
        } catch (Exception e) {
            EzTokenApplication.printLog(">>super exception 2 " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Finds the interface named wlan0 and formats its hardware address as uppercase two-digit hex
     * pairs joined by colons; a byte such as 0xAB prints as "AB" because the formatter treats
     * negative bytes as unsigned. Returns "" when the interface has no address, and null when no
     * wlan0 exists or the lookup throws.
     */
    private String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    EzTokenApplication.printLog(">> return empty");
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                // Drops the trailing colon left after the last pair.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }

        } catch (Exception ex) {
            EzTokenApplication.printLog(">> exception " + ex.getMessage());

        }
        EzTokenApplication.printLog(">> return null");
        return null;
    }

    /**
     * Holder nested in a private class, so the instance is created only when getInstance first
     * touches the enum.
     */
    private static class SingletonClass {

        private enum InnerEnum {
            InnerEnum;

            private final KeystoreUtil instance = new KeystoreUtil();
        }
    }
}
