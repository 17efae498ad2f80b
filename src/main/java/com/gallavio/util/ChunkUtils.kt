/*
 * Java-callable static wrapper over Kotlin chunked, where the last chunk may be shorter.
 */
package com.gallavio.util

class ChunkUtils {

    companion object {

        @JvmStatic
        fun <T> chunked(list: List<T>, size: Int): List<List<T>>{
            return list.chunked(size)
        }
    }

}
