package com.veldenia.smma.encrypt;

import com.veldenia.encryptor.Encryptor;
import com.veldenia.smma.MultiEnroller;

/**
 * A MultiEnroller whose enrollments are encrypted with the given encryptor: they are decrypted
 * when loaded and encrypted when read out. With a null encryptor it is a plain MultiEnroller.
 */
public class EncryptedMultiEnroller extends MultiEnroller {
    protected final Encryptor encryptor;

    public EncryptedMultiEnroller(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public void load(String[] modelAssets, byte[] enrollment) {
        super.load(modelAssets, decrypt(encryptor, enrollment));
    }

    @Override
    public byte[] getEnrollment() {
        return encrypt(encryptor, super.getEnrollment());
    }

    @Override
    public byte[] regenerate(String[] modelAssets, byte[] media, byte[] enrollment, String authStatePath) {
        // load, which regenerate calls, decrypts the enrollment
        return encrypt(encryptor, super.regenerate(modelAssets, media, enrollment, authStatePath));
    }

    /**
     * These steps are shared with EncryptedMultiAuthenticator. A null encryptor, and empty data,
     * pass through unchanged; failures are thrown unchecked, as the recognizers' own errors are.
     */
    static byte[] decrypt(Encryptor encryptor, byte[] data) {
        if (encryptor == null || data == null || data.length == 0) {
            return data;
        }
        try {
            return encryptor.decrypt(data);
        } catch (Exception e) {
            throw new RuntimeException("Cannot decrypt the enrollment", e);
        }
    }

    static byte[] encrypt(Encryptor encryptor, byte[] data) {
        if (encryptor == null || data == null || data.length == 0) {
            return data;
        }
        try {
            return encryptor.encrypt(data);
        } catch (Exception e) {
            throw new RuntimeException("Cannot encrypt the enrollment", e);
        }
    }
}
