/*
 * Gives strings a lowercase 32-character hex MD5 of their bytes, and converts megabytes to bytes.
 */
package com.gallavio.util

import java.security.MessageDigest

fun String.md5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
}

private fun Long.megabytesToBytes(): Long {
    return this * 1024L * 1024L
}
