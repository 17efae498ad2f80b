/*
 * Stores bitmaps on disk in a size-limited LRU cache under the app's cache directory. put copies
 * the bitmap to RGB_565, encodes it as JPEG and streams the bytes into a cache entry. get reads
 * that entry back and decodes it. Keys are passed through sha256Hex before they reach the cache.
 * clear deletes the cache and opens a fresh one, so the diskLruCache field is replaced and later
 * calls use the new instance.
 */
package com.gallavio.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.jakewharton.disklrucache.DiskLruCache
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.NoSuchAlgorithmException

class DiskBitmapCache(context: Context) : BitmapCache {

    private val context = context

    /**
     * Opened as soon as the object is built, so construction can fail if the cache directory can't
     * be opened.
     */
    private var diskLruCache: DiskLruCache = openDiskCache()

    private fun encodeBitmap(bitmap: Bitmap): ByteArray {
        val bos = ByteArrayOutputStream()
        // Encodes at quality 95, which is lossy, so a bitmap read back by get may differ slightly
        // from the one stored.
        bitmap.compress(compressFormat, 95, bos)
        return bos.toByteArray()
    }

    private fun getDiskCacheDir(context: Context): File {
        return File(context.cacheDir.path + File.separator + directoryName)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun openStream(key: String): InputStream? {
        // Returns null when no entry exists, which get turns into a null bitmap.
        val snapshot = diskLruCache[key.sha256Hex()]

        return snapshot?.getInputStream(0)
    }

    private fun openDiskCache(): DiskLruCache {
        return DiskLruCache.open(getDiskCacheDir(context), APP_VERSION, 1, MAX_SIZE)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun writeStream(key: String, inputStream: InputStream) {
        val editor = diskLruCache.edit(key.sha256Hex())

        // If the output stream can't be opened, the edit is aborted and put returns without
        // storing anything.
        val outputStream: OutputStream = try {
            editor.newOutputStream(0)
        } catch (e: Exception) {
            editor.abort()
            return
        }

        try {
            inputStream.use { stream ->
                outputStream.use { stream.copyTo(it) }
                // Commits only after the output stream is closed by use, so all copied bytes are
                // written before the entry is published; any failure aborts the edit and the
                // exception is swallowed.
                editor.commit()
            }
        } catch (e: Exception) {
            editor.abort()
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun put(key: String, bitmap: Bitmap) {
        // Copies to a non-mutable RGB_565 bitmap before encoding; the caller's bitmap is not
        // modified.
        val copy = bitmap.copy(Bitmap.Config.RGB_565, false)

        val encodedBytes = encodeBitmap(copy)
        val stream = ByteArrayInputStream(encodedBytes)

        writeStream(key, stream)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override operator fun get(key: String): Bitmap? {
        // use closes the stream after decoding; on a miss the stream is null and the result is
        // null.
        return openStream(key).use { stream ->
            stream?.let { BitmapFactory.decodeStream(it) }
        }
    }

    override fun clear() {
        // delete removes the cache and its files, so a new cache must be opened before any further
        // put or get.
        diskLruCache.delete()
        diskLruCache = openDiskCache()
    }

    companion object {
        private const val APP_VERSION = 1
        /**
         * Works out to 100 × 1024 × 1024 = 104,857,600 bytes.
         */
        private val MAX_SIZE = megabytesToBytes(100)
        private const val directoryName = "DiskCache"
        private val compressFormat = Bitmap.CompressFormat.JPEG
    }
}
