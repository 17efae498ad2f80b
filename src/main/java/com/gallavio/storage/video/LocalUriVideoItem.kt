/*
 * Wraps a content Uri, resolved through the given UriResolver, as a video item. The duration is
 * fetched lazily from the provider on first use and then cached, so repeated getDuration or
 * populateExtra calls query the media only once. populateExtra writes the base fields and then a
 * duration column whenever a duration is known.
 */
package com.gallavio.storage.video

import android.net.Uri
import com.gallavio.android.UriResolver
import com.gallavio.client.storage.Record
import com.gallavio.storage.LocalUriItem

class LocalUriVideoItem(
    uri: Uri,
    contentResolverHelper: UriResolver,
    private val videoDurationProvider: VideoDurationProvider
) : LocalUriItem(uri, contentResolverHelper), VideoMediaItem {

    private val videoType: String = defaultVideoType()
    private val _creationDate: Long by lazy { contentResolverHelper.getSize(uri) }
    private val _duration: Long? by lazy {
        videoDurationProvider.getDurationFromUri(uri)
    }

    override fun getCreationDate(): Long = _creationDate

    override fun getMediaType(): String = videoType

    override fun getDuration(): Long? = _duration

    override fun populateExtra(tuple: Record, isNew: Boolean) {
        super.populateExtra(tuple, isNew)
        addDurationToTuple(tuple, isNew)
    }
}
