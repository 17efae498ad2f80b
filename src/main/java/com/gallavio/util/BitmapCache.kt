/*
 * A keyed bitmap store whose put and get may throw I/O or hashing errors, and whose clear empties
 * it.
 */
package com.gallavio.util

import android.graphics.Bitmap
import java.io.IOException
import java.security.NoSuchAlgorithmException

interface BitmapCache {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun put(key: String, bitmap: Bitmap)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    operator fun get(key: String): Bitmap?

    fun clear()
}
