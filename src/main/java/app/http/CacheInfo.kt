/*
 * Bundles a cache directory with a Long cache size as one immutable value.
 */
package app.http

import java.io.File

data class CacheInfo(val cacheDir: File, val cacheSize: Long)
