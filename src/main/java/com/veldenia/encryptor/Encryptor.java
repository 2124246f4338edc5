package com.veldenia.encryptor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts data with an AES-256 key kept in the Android keystore under the encryptor's alias
 * (AES/GCM; the 12-byte IV is written before the cipher text). Only the alias travels in a
 * Parcel.
 */
public class Encryptor implements Parcelable {
    protected static final String KEYSTORE = "AndroidKeyStore";
    protected static final String TRANSFORMATION = "AES/GCM/NoPadding";
    protected static final int IV_BYTES = 12, TAG_BITS = 128;

    protected final String alias;

    public Encryptor(String alias) {
        this.alias = alias;
    }

    protected Encryptor(Parcel in) {
        alias = in.readString();
    }

    /** False also when the keystore cannot be read. */
    public boolean hasKey() {
        try {
            return getKeyStore().containsAlias(alias);
        } catch (Exception e) {
            return false;
        }
    }

    public void generateKey(Context context) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        generator.generateKey();
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(data);
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        if (data.length < IV_BYTES) {
            throw new GeneralSecurityException("encrypted data too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
        return cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
    }

    protected SecretKey getKey() throws GeneralSecurityException {
        try {
            KeyStore.Entry entry = getKeyStore().getEntry(alias, null);
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new GeneralSecurityException("no key " + alias);
            }
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    protected static KeyStore getKeyStore() throws GeneralSecurityException, java.io.IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        return keyStore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(alias);
    }

    public static final Parcelable.Creator<Encryptor> CREATOR = new Parcelable.Creator<Encryptor>() {
        @Override
        public Encryptor createFromParcel(Parcel in) {
            return new Encryptor(in);
        }

        @Override
        public Encryptor[] newArray(int size) {
            return new Encryptor[size];
        }
    };
}
