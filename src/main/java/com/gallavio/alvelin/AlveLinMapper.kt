/*
 * Converts providers and remote items into AlveLin records: a provider fills exactly one
 * MergedProvider slot, either the local id or the remote guid, and an item's creation date becomes
 * epoch milliseconds.
 */
package com.gallavio.alvelin

import com.gallavio.media.model.Item
import org.joda.time.DateTime

fun Provider.toMergedProvider() = when (this) {
    is Provider.Local -> MergedProvider(id, null)
    is Provider.Remote -> MergedProvider(null, guid)
}

fun Item.toAlveLin(): AlveLin {
    return AlveLin(
        fileName = name,
        provider = Provider.Remote(guid).toMergedProvider(),
        filterName = null,
        creationDate = System.currentTimeMillis(),
        dateTaken = DateTime(creationdate).toInstant().millis,
        origin = origin.name
    )
}
