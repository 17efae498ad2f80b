/*
 * Builds MD5-based digests. md5 wraps MessageDigest; when MD5 is unavailable, it logs, records a
 * non-fatal error and returns an empty array. digestAuthResponse hashes "username:password" and
 * encodes it with Base642, appends ':' and the nonce, then hashes and encodes the result again.
 */
package com.gallavio.security

import app.codec.Base642
import com.gallavio.util.AppLogger
import com.gallavio.util.NonFatalError
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class Md5Utils {
    companion object {

        @JvmStatic
        fun digestAuthResponse(username: String, password: String, nonce: ByteArray): ByteArray =
            Base642.encode(md5("$username:$password".toByteArray())).let { b ->
                ByteArray(b.size + 1 + nonce.size).apply {
                    // The layout is the encoded hash, one ':' byte, then the nonce. For a 24-byte
                    // encoded hash and an 8-byte nonce, the array is 33 bytes with ':' at index
                    // 24.
                    System.arraycopy(b, 0, this, 0, b.size)
                    System.arraycopy(byteArrayOf(':'.code.toByte()), 0, this, b.size, 1)
                    System.arraycopy(nonce, 0, this, b.size + 1, nonce.size)
                }.let {
                    Base642.encode(md5(it))
                }
            }

        /**
         * Computes MD5 hash.
         *
         * @param input the bytes to compute the hash for
         * @return data digest (raw data), or an empty array if MD5 is not available.
         */
        @JvmStatic
        fun md5(input: ByteArray): ByteArray = try {
            MessageDigest.getInstance("MD5").digest(input)
        } catch (e: NoSuchAlgorithmException) {
            AppLogger.error("MD5Utils") { md5ErrorMessage() }
            NonFatalError.create("MD5Utils", "getMd5").recordException(e)
            byteArrayOf()
        }

        private fun md5ErrorMessage(): String {
            return "MD5 algorithm not found"
        }

    }
}
