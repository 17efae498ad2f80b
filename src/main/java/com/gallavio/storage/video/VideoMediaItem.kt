/*
 * Gives video items a default "video" media type and a helper that writes a non-null duration into
 * a Record's "duration" column.
 */
package com.gallavio.storage.video

import com.gallavio.client.storage.Record
import com.gallavio.util.putLongColumn

interface VideoMediaItem {

    fun getDuration(): Long?

    fun defaultVideoType(): String = "video"

    fun addDurationToTuple(tuple: Record, isSync: Boolean) {
        getDuration()?.apply {
            tuple.putLongColumn("duration", this)
        }
    }
}
