/*
 * Audio item backed by a local file: LocalFileItem fills the common columns first, then
 * AudioItem.applyMetadata adds the track tags.
 */
package com.gallavio.storage.audio

import com.gallavio.client.storage.Record
import com.gallavio.storage.LocalFileItem
import java.io.File

class LocalFileAudioItem(
    file: File, private val audioMetadataProviderI: AudioMetadataProvider
) : LocalFileItem(file),
    AudioItem {

    override fun getMediaType() = defaultMediaType()
    override val filename = getName()
    /**
     * Tags are read from the file only on first use, and that result is reused afterwards.
     */
    override val metadata by lazy { audioMetadataProviderI.getMetadataFromFile(file) }

    override fun populateExtra(tuple: Record, isNew: Boolean) {
        super.populateExtra(tuple, isNew)
        applyMetadata(tuple, isNew)
    }
}
