/*
 * Clamps a comparable value into min..max; if min exceeds max, min is returned.
 */
package com.gallavio.util

class ClampUtils {
    companion object{
        fun <T : Comparable<T>> clamp(value: T, min: T, max: T): T =
            maxOf(min, minOf(max, value))
    }
}
