/*
 * Carries the outcome of tagging one item: the item with its picture tags, or the item with the
 * error that stopped it; being sealed, a when over it needs only these two cases.
 */
package com.gallavio.tagging.batch

import app.syvebex.SyveBexItem
import com.gallavio.media.model.PictureTagInfo

internal sealed class ItemTaggingResult {

    data class ItemTaggingSuccess(
        val item: SyveBexItem,
        val tags: List<PictureTagInfo>
    ) : ItemTaggingResult()

    data class ItemTaggingFailure(
        val item: SyveBexItem,
        val error: Throwable
    ) : ItemTaggingResult()
}
