package com.veldenia.smma.encrypt;

import com.veldenia.encryptor.Encryptor;
import com.veldenia.smma.MultiAuthenticator;

/**
 * A MultiAuthenticator that decrypts the enrollments it loads with the given encryptor. With a
 * null encryptor it is a plain MultiAuthenticator.
 */
public class EncryptedMultiAuthenticator extends MultiAuthenticator {
    protected final Encryptor encryptor;

    public EncryptedMultiAuthenticator(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public void load(String[] modelAssets, byte[] enrollment) {
        super.load(modelAssets, EncryptedMultiEnroller.decrypt(encryptor, enrollment));
    }
}
