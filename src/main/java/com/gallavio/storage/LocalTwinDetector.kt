/*
 * Looks up a local item matching a name, size and media type.
 */
package com.gallavio.storage

interface LocalTwinDetector {
    fun findTwin(name: String, size: Long, mediaType: String): LocalItemInfo?
}
