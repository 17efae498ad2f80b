/*
 * Audio item backed by a content Uri: LocalUriItem fills the common columns first, then
 * applyMetadata adds the track tags read from the Uri.
 */
package com.gallavio.storage.audio

import android.net.Uri
import com.gallavio.android.UriResolver
import com.gallavio.client.storage.Record
import com.gallavio.storage.LocalUriItem

class LocalUriAudioItem(
    uri: Uri,
    contentResolverHelper: UriResolver,
    private val audioMetadataProviderI: AudioMetadataProvider
) : LocalUriItem(
    uri, contentResolverHelper
), AudioItem {

    override fun getMediaType() = defaultMediaType()
    override val filename = getName()
    /**
     * The provider is queried once, on first access, and its result is cached, including a null.
     */
    override val metadata by lazy { audioMetadataProviderI.getMetadataFromUri(uri) }

    override fun populateExtra(tuple: Record, isNew: Boolean) {
        super.populateExtra(tuple, isNew)
        applyMetadata(tuple, isNew)
    }
}
