package com.veldenia.encryptor;

import java.io.File;

/**
 * Makes the encryptor for this platform. Nothing is touched at construction: the key is made
 * only by Encryptor.generateKey.
 */
public class EncryptorFactory {
    /**
     * The key of the data named name under dir lives in the Android keystore, under an alias made
     * of both, so the same name under two directories gets two keys.
     */
    public static Encryptor makeEncryptorForPlatform(String name, File dir) {
        return new Encryptor(dir.getAbsolutePath() + "/" + name);
    }
}
