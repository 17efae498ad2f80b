/*
 * Wraps a local File as a video item whose creation date comes from getLastModified() and whose
 * duration comes from the injected provider. populateExtra writes the base fields first, then the
 * duration column.
 */
package com.gallavio.storage.video

import com.gallavio.client.storage.Record
import com.gallavio.storage.LocalFileItem
import java.io.File

class LocalFileVideoItem(
    file: File,
    private val videoDurationProvider: VideoDurationProvider
) : LocalFileItem(file), VideoMediaItem {

    private val videoType: String = defaultVideoType()
    private val _creationDate: Long by lazy { getLastModified() }
    /**
     * Computed on first access and cached, so the provider reads the file at most once per item.
     */
    private val _duration: Long? by lazy { videoDurationProvider.getDurationFromFile(file) }

    override fun getCreationDate(): Long = _creationDate

    override fun getMediaType(): String = videoType

    override fun getDuration(): Long? = _duration

    override fun populateExtra(tuple: Record, isNew: Boolean) {
        super.populateExtra(tuple, isNew)
        addDurationToTuple(tuple, isNew)
    }
}
