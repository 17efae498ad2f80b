/*
 * Encrypts and decrypts strings with a 256-bit AES key kept in the Android Keystore under a fixed
 * alias, and creates that key on first use. aessify returns Base64 of a random 16-byte IV followed
 * by the AesCipher output, and unaessify splits that layout apart again. Both wrap their whole
 * body in the retry helper, so failures in loading the key, encoding or the cipher are retried
 * together.
 */
package com.gallavio.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.KeyGenerator

class Aessifier {

    companion object {

        @JvmStatic
        fun aessify(s: String): String {
            return invokeWithRetry {
                val iv = generateIv()
                val cipherData = AesCipher.encrypt(
                    s.toByteArray(StandardCharsets.UTF_8),
                    loadKey(),
                    iv
                )
                // The output is the 16 IV bytes followed by the ciphertext. For example, 16 plus
                // 16 bytes gives 32, which Base64.DEFAULT writes as 44 characters plus a trailing
                // newline.
                Base64.encodeToString(
                    ByteBuffer.allocate(iv.size + cipherData.size)
                        .put(iv)
                        .put(cipherData)
                        .array(),
                    Base64.DEFAULT
                )
            }
        }

        @JvmStatic
        fun unaessify(s: String): String {
            return invokeWithRetry {
                // Input must follow the aessify layout. If it decodes to fewer than 16 bytes, the
                // IV read throws, and the error is retried and then rethrown.
                val buffer = ByteBuffer.wrap(Base64.decode(s, Base64.DEFAULT))
                val iv = ByteArray(sIvLength)
                // This fills iv from the first 16 bytes and advances the buffer, so remaining()
                // below counts only the ciphertext.
                buffer[iv]
                val cipherText = ByteArray(buffer.remaining())
                buffer[cipherText]
                val decipheredData =
                    AesCipher.decrypt(cipherText, loadKey(), iv)
                String(decipheredData, StandardCharsets.UTF_8)
            }
        }

        private fun generateIv(): ByteArray {
            val iv = ByteArray(sIvLength)
            // A fresh IV on each call means that equal inputs give different output.
            SecureRandom().nextBytes(iv)
            return iv
        }

        @Throws(
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class,
            InvalidAlgorithmParameterException::class
        )
        /**
         * Randomized encryption is switched off so that the Keystore accepts the IV the caller
         * supplies, and the key can be used without user authentication.
         */
        private fun createKey() {
            val keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            keyGenerator.init(
                KeyGenParameterSpec.Builder(sKeyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setRandomizedEncryptionRequired(false)
                    .setUserAuthenticationRequired(false)
                    .build()
            )
            keyGenerator.generateKey()
        }

        /**
         * This is synchronized on the companion, so two concurrent first calls cannot both find
         * the alias missing and generate the key twice.
         */
        @Synchronized
        @Throws(
            CertificateException::class,
            NoSuchAlgorithmException::class,
            UnrecoverableKeyException::class,
            KeyStoreException::class,
            IOException::class,
            NoSuchProviderException::class,
            InvalidAlgorithmParameterException::class
        )
        private fun loadKey(): Key {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            if (!keyStore.containsAlias(sKeyAlias)) {
                createKey()
            }
            return keyStore.getKey(sKeyAlias, null)
        }

        /**
         * retriesLeft counts the retries made so far, starting at 0. With sMaxRetryCount at 3, the
         * block runs at most four times, with a blocking 100 ms sleep between tries, and the last
         * exception is rethrown.
         */
        private fun retryInvoke(retriesLeft: Int, f: () -> String): String {
            try {
                return f()
            } catch (e: Exception) {
                if (retriesLeft < sMaxRetryCount) {
                    Thread.sleep(100)
                    return retryInvoke(retriesLeft + 1, f)
                }
                throw e
            }
        }

        private fun invokeWithRetry(f: () -> String): String = retryInvoke(0, f)

        private const val sIvLength = 16
        private const val sKeyAlias = "fknebyl"
        private const val sMaxRetryCount = 3
    }
}
