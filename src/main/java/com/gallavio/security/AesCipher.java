package com.gallavio.security;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A convenient class that allows encryption and decryption of bytes using the
 * AES algorithm.
 */
public class AesCipher {

    /**
     * Both fields are public and non-final, so any change applies to every cipher created
     * afterwards. Every mode here is given an IV, so the transformation must name CBC with
     * padding.
     */
    static public String transformation = "AES/CBC/PKCS7Padding";
    static public String algorithm = "AES";

    /**
     * Convenient method to create a Cipher object
     */
    static private Cipher createCipher() throws Exception {
        // A new Cipher is made on each call because Cipher instances are not thread-safe. Nothing
        // is shared between calls.
        return Cipher.getInstance(transformation);
    }

    /**
     * Convenient method to create an IVSpec object from a byte[] (the IV)
     */
    static private IvParameterSpec createIvSpec(byte[] bIv) {
        // For AES/CBC the IV must be exactly 16 bytes, or cipher.init throws
        // InvalidAlgorithmParameterException.
        IvParameterSpec iv = new IvParameterSpec(bIv);
        return iv;
    }

    /**
     * Convenient method to create an AES Key object from a byte[] (the raw key)
     */
    static private Key createKey(byte[] bKey) {
        // The raw key must be 16, 24 or 32 bytes, or init rejects it with InvalidKeyException.
        SecretKeySpec key = new SecretKeySpec(bKey, algorithm);
        return key;
    }

    /**
     * Decrypt the given data using the given AES key and initialization vector.
     * @param data the byte[] to decrypt
     * @param key the key to be passed to the Cipher object
     * @param bIv the initialization vector as a byte array
     */
    static public byte[] decrypt(byte[] data, Key key, byte[] bIv) throws Exception {
        Cipher cipher = createCipher();
        IvParameterSpec iv = createIvSpec(bIv);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // The ciphertext length must be a multiple of 16. A wrong key or IV, or corrupted data,
        // usually surfaces here as BadPaddingException.
        byte[] result = cipher.doFinal(data);
        return result;
    }

    /*
     * Decrypt the given data using the given AES key and initialization vector.
     * This is simply a wrapper for AesCipher.decrypt(data, key, bIv) where key is
     * a byte[], which is internally converted in a Key object using SecretKeySpec
     *
     * @param data the byte[] to decrypt
     * @param bKey the key to be passed to the Cipher object, as a byte array
     * @param bIv the initialization vector as a byte array
     */
    static public byte[] decryptWithRawKey(byte[] data, byte[] bKey, byte[] bIv) throws Exception {
        Key key = createKey(bKey);
        return decrypt(data, key, bIv);
    }

    /*
     * Encrypt the given data using the given AES key and initialization vector.
     * @param data the byte[] to encrypt
     * @param key the key to be passed to the Cipher object
     * @param bIv the initialization vector as a byte array
     */
    static public byte[] encrypt(byte[] data, Key key, byte[] bIv) throws Exception {
        Cipher cipher = createCipher();
        IvParameterSpec iv = createIvSpec(bIv);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        // Padding rounds the output up to the next multiple of 16. For example, 20 bytes become
        // 32, and 16 bytes also become 32 because a full padding block is added.
        byte[] result = cipher.doFinal(data);
        return result;
    }
}
