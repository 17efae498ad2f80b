/*
 * Converts a Bundle into a string map, turning null values into the text "null".
 */
package com.gallavio.util

import android.os.Bundle

@Suppress("DEPRECATION")
fun Bundle.toStringMap(): Map<String, String> {
    return keySet().associateWith { get(it)?.toString() ?: "null" }
}
