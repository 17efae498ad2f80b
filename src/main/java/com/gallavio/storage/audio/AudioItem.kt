package com.gallavio.storage.audio

import com.gallavio.client.storage.Record
import com.gallavio.util.Storage
import com.gallavio.util.StringUtil
import com.gallavio.util.putLongColumn
import com.gallavio.util.putStringColumn

interface AudioItem {

    val metadata: Storage.FileInfo?
    val filename: String

    fun defaultMediaType() = "audio"

    /**
     * Track columns are written only when metadata exists, and isNew is ignored, so every populate
     * rewrites them. Optional fields that are null are not written.
     */
    fun applyMetadata(tuple: Record, isNew: Boolean) {
        // Copied to a local so the null check smart-casts; implementations load this property
        // lazily.
        val metadata = this.metadata
        if (metadata != null) {
            // The file manager fills FileInfo with the title in path, the artist in title, the
            // album in mimeType, the duration in artist, the track number in album and the genre
            // in checksum.

            // Fall back to the file name without extension when there is no title
            if (StringUtil.isBlank(metadata.path)) {
                val title = StringUtil.stripLastExtension(filename)
                tuple.putStringColumn("trackTitle", title)
            } else {
                tuple.putStringColumn("trackTitle", metadata.path)
            }

            metadata.mimeType?.let {
                tuple.putStringColumn("trackAlbum", it)
            }

            metadata.title?.let {
                tuple.putStringColumn("trackArtist", it)
            }

            metadata.album?.let {
                tuple.putStringColumn("trackNumber", it)
            }

            metadata.checksum?.let {
                tuple.putStringColumn("trackGenre", it)
            }

            metadata.artist?.let {
                tuple.putLongColumn("trackDuration", it.toLong())
            }
        }
    }

}
