package com.gallavio.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Locale;

import javax.crypto.KeyGenerator;

/**
 *
 * This class uses the underlying AndroidKeystore to decrypt base64
 * encoded texts using symmetric cryptography.
 *
 * @deprecated
 */
@Deprecated
public class KeyStoreCrypto {

    //
    //                           !!! WARNING !!!
    // Do not modify this class.
    // In case you need anything else, create a new class.
    //

    private static final Object LOCK = new Object();

    // 256 bit AES key => 256 / 8 = 32 bytes
    public static int KEY_SIZE = 256;

    // 128 bit IV => 128 / 8 = 16
    public static int IV_SIZE = 128;

    /**
     * Return the fixed shared IV used by all devices, derived from a
     * constant string.
     */
    private static byte[] getIv() {
        // IV should be 16 bytes
        return toFixedBytes("SuPeRcAlIfRaGiLiStIcHeSpIrAlIdOso".toLowerCase(Locale.ROOT), IV_SIZE);
    }

    /**
     * This creates an AES-256 key under the alias "fknebyl" inside AndroidKeyStore. The alias must
     * match the one used in getKey.
     */
    private static void generateKey() throws Exception {
        KeyGenerator keyGenerator = null;
        keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        // The block mode and padding must match AesCipher.transformation, or the Keystore refuses
        // to use this key. Randomized encryption is turned off so that a caller-supplied IV is
        // accepted.
        keyGenerator.init(
                new KeyGenParameterSpec.Builder(
                        "fknebyl",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(KeyStoreCrypto.KEY_SIZE)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(false)
                        .setUserAuthenticationRequired(false)
                        .build());
        keyGenerator.generateKey();
    }

    /**
     * Return a SecretKey object usable to encrypt/decrypt values
     * This method use lock to allow it to be used by different threads
     * concurrently
     */
    private static Key getKey() throws Exception {
        // Load the symmetric key
        synchronized (LOCK) {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded before it is queried, and it takes no input stream.
            ks.load(null); // Initialize
            // The check and the generation happen under the lock, so two threads in this class
            // cannot both generate a key. A second key would replace the first one under the same
            // alias.
            if (!ks.containsAlias("fknebyl")) {
                // The entry is not present
                // generate a new "Secret" entry
                generateKey();
            }

            return ks.getKey("fknebyl", null);
        }
    }

    /**
     * Utility function used to convert the bytes of an input string into
     * a byte[] of the expected fixed size, taking the first bytes of the input.
     *
     * @param input the string whose bytes we would like to truncate
     * @param bitsize the length in bits of the byte[] to return
     */
    private static byte[] toFixedBytes(String input, int bitsize) {

        // A bitsize of 128 gives 16 bytes. The input must encode to at least that many bytes, or
        // arraycopy throws IndexOutOfBoundsException. Any extra bytes are dropped.
        int size = bitsize / 8;
        byte[] output = new byte[size];

        System.arraycopy(input.getBytes(),
                0,          // srcPos
                output,
                0,          // DestPos
                size); // length

        return output;

    }

    /**
     * Return a String containing the decrypted data of the given
     * base64 encoded message
     *
     * @param base64Msg the base64 string we would like to decrypt
     */
    public static String decryptString(String base64Msg) throws Exception {
        // Translate a String back into bytes and decrypt it
        byte[] cipherText = Base64.decode(base64Msg, Base64.DEFAULT);
        // The ciphertext must have been produced with this alias's key and the same constant IV.
        byte[] plainText = AesCipher.decrypt(
                cipherText,
                getKey(),
                getIv());
        // Invalid UTF-8 sequences are replaced rather than raising an error.
        return new String(plainText, StandardCharsets.UTF_8);

    }

}
