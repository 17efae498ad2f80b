/*
 * Converts megabytes to bytes in 1024-based units, so 100 gives 104,857,600.
 */
package com.gallavio.util

private fun mbToBytes(megabytes: Long): Long = megabytes * 1024 * 1024

fun megabytesToBytes(megabytes: Long): Long = mbToBytes(megabytes)
