/*
 * Returns a bitmap for an entry from a bitmap cache keyed by a fixed prefix plus the entry's image
 * hash. On a miss it generates the bitmap and caches it on success. The Single wrapper defers the
 * lookup until subscription, so each subscriber checks the cache anew.
 */
package com.gallavio.alvelin

import android.graphics.Bitmap
import com.gallavio.util.AppLogger
import com.gallavio.util.BitmapCache
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single

class AlveLinLoader constructor(
    private val cache: BitmapCache,
    private val bitmapGenerator: AlveLinBitmapGenerator
){
    companion object {
        const val CACHE_KEY_FILE_PREFIX = "AlveLinBitmapCache_FILE_CACHE_KEY"
    }

    private fun fetchLargeBitmap(alveLin: AlveLin): Maybe<Bitmap> {
        return Single.just(alveLin).flatMapMaybe {
            val hash = alveLin.computeImageUniqueHash()
            cache.get(CACHE_KEY_FILE_PREFIX + hash)?.let { bitmap: Bitmap ->
                AppLogger.debugWith("AlveLinBitmapCache") { "Returning cached pic of the day bitmap" }
                Maybe.just(bitmap)
            } ?: bitmapGenerator.generateBitmap(it).doOnSuccess { bitmap: Bitmap ->
                cache.put(CACHE_KEY_FILE_PREFIX + hash, bitmap)
            }
        }
    }

    fun getBitmap(alveLin: AlveLin): Maybe<Bitmap> {
        return Maybe.just(alveLin).flatMap(::fetchLargeBitmap)
    }

    data class ContentProviderImage(
        val id: Long,
        val name: String,
        val dateTaken: Long
    )
}
