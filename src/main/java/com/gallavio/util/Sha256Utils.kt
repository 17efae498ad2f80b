/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns 64 lowercase hex characters. JvmName
 * exposes it to Java as Sha256Utils.
 */
@file:JvmName("Sha256Utils")

package com.gallavio.util

import java.security.MessageDigest

fun String.sha256Hex(): String {
    val bytes = toByteArray(Charsets.UTF_8)
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(bytes)

    return buildString {
        digest.forEach { b ->
            append(String.format("%02x", b))
        }
    }
}
