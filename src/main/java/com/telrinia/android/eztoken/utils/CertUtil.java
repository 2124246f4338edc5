/*
 * Encrypts and verifies data with the RSA public key of the X.509 certificate stored as the app
 * asset "ezm.cer", which is reopened and parsed on every call. encryptData encrypts a string with
 * a fresh random AES key and RSA-encrypts that key through certEncrypt, leaving the result in a
 * static field that getEncKey returns. Because that field is shared and overwritten, getEncKey
 * only matches the ciphertext from the most recent encryptData call on any thread. Every method
 * prints stack traces and returns null or false rather than throwing.
 */
package com.telrinia.android.eztoken.utils;

import android.content.Context;
import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CertUtil {

    private static final String CER_FILENAME = "ezm.cer";
    private static final String X509 = "X.509";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String CIPHER_INSTANCE = "RSA/ECB/PKCS1Padding";
    /**
     * Null until the first encryptData call reaches the RSA step; each later call replaces it.
     */
    private static String encKey;

    /**
     * Encrypts inputString's bytes in the platform default charset and returns them as single-line
     * Base64, or null on any caught exception. PKCS#1 padding caps the input at the key length
     * minus 11 bytes, e.g. 245 bytes for a 2048-bit key; longer input raises
     * IllegalBlockSizeException and yields null.
     */
    public static String certEncrypt(Context con, String inputString) {
        byte[] cipherText = null;
        String userCipherText = null;

        try {
            InputStream in = con.getAssets().open(CER_FILENAME);
            CertificateFactory certFactory = CertificateFactory.getInstance(X509);
            Certificate cert = null;
            cert = certFactory.generateCertificate(in);
            in.close();
            PublicKey pk = cert.getPublicKey();
            Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
            cipher.init(Cipher.ENCRYPT_MODE, pk);
            cipherText = cipher.doFinal( inputString.getBytes());
            userCipherText = new String(Base64.encode(cipherText, Base64.NO_WRAP));
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return userCipherText;
    }

    /**
     * Same as the String overload but takes raw bytes; DEFAULT Base64 inserts line breaks, which
     * are stripped so the result is single-line like NO_WRAP output.
     */
    public static String certEncrypt(Context con, byte[] data) {
        byte[] cipherText = null;
        String userCipherText = null;

        try {
            InputStream in = con.getAssets().open(CER_FILENAME);
            CertificateFactory certFactory = CertificateFactory.getInstance(X509);
            Certificate cert = null;
            cert = certFactory.generateCertificate(in);
            in.close();
            PublicKey pk = cert.getPublicKey();
            Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
            cipher.init(Cipher.ENCRYPT_MODE, pk);
            cipherText = cipher.doFinal(data);

            userCipherText = Base64.encodeToString(cipherText, Base64.DEFAULT).replace("\n", "");

        } catch (CertificateException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        } catch (InvalidKeyException e) {

            e.printStackTrace();

        } catch (NoSuchPaddingException e) {

            e.printStackTrace();

        } catch (IllegalBlockSizeException e) {

            e.printStackTrace();

        } catch (BadPaddingException e) {

            e.printStackTrace();

        }

        return userCipherText;
    }

    /**
     * Instance method, unlike the others. Returns true only when signature is a valid
     * SHA256withRSA signature of plainText under the certificate's key; any load or verification
     * error returns false.
     */
    public boolean verifyData(Context con, byte[] plainText, byte[] signature) {
        Certificate cert = null;

        try {
            InputStream in = con.getAssets().open(CER_FILENAME);

            CertificateFactory certFactory = CertificateFactory.getInstance(X509);

            cert = certFactory.generateCertificate(in);

            in.close();
        } catch (CertificateException e1) {
            e1.printStackTrace();
            return false;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (cert != null) {
            PublicKey pk = cert.getPublicKey();
            try {
                Signature sign = null;

                sign = Signature.getInstance(SIGNATURE_ALGORITHM);

                if (sign != null) {
                    sign.initVerify(pk);

                    sign.update(plainText);

                    return sign.verify(signature);

                }

            } catch (NoSuchAlgorithmException e) {

                e.printStackTrace();

            } catch (InvalidKeyException e) {

                e.printStackTrace();

            } catch (SignatureException e) {

                e.printStackTrace();

            }
        } else {
            return false;
        }
        return false;

    }

    /**
     * Returns the AES/CBC ciphertext of sourceData as single-line Base64, or null on any
     * exception; the matching encrypted key must be read with getEncKey afterwards.
     */
    public static String encryptData(Context con, String sourceData)
    {
        // apply PRNG fixes before generating the random AES key
        AesCbcWithIntegrity.PrngFixes.apply();

        String userAESCipherText = null;

        try {
            byte[] bytes = AesCbcWithIntegrity.generateRandomBytes(16);

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 16; i++) {
                // Each byte becomes two lowercase hex digits, treating negatives as unsigned, e.g.
                // 0x0a gives "0a" and -1 gives "ff", so 16 bytes give a 32-character string.
                sb.append(String.format("%02x", bytes[i]));
            }
            String iv = sb.toString();

            // The 32 ASCII hex characters themselves are the key bytes, giving a 32-byte key, so
            // AES-256; trim has no effect since hex digits contain no whitespace.
            SecretKeySpec ks = new SecretKeySpec(iv.trim().getBytes(), "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // CBC needs exactly a 16-byte IV, and this constant is 16 ASCII characters long.
            byte[] ivBytes = "ZGE5NGJlZjQ2MzOW".getBytes("UTF-8");

            c.init(Cipher.ENCRYPT_MODE, ks, new IvParameterSpec(ivBytes));
            String userAESCipherText1 = Base64.encodeToString(c.doFinal(sourceData.getBytes()), Base64.DEFAULT);

            // the AES key itself is RSA-encrypted with the certificate and kept for getEncKey()
            encKey = CertUtil.certEncrypt(con, iv);
            // certEncrypt returns null instead of throwing, so a non-null result here does not
            // guarantee that getEncKey is non-null.
            userAESCipherText = userAESCipherText1.replace("\n", "");

        } catch (Exception e)
        {
            // If the failure happens before the RSA step, encKey still holds the key from an
            // earlier call.
            e.printStackTrace();
            return null;
        }
        return userAESCipherText;
    }
    /**
     * Returns the RSA-encrypted, Base64 form of the hex key string used by the latest encryptData
     * call.
     */
    public static String getEncKey(){
        return encKey;
    }
}
