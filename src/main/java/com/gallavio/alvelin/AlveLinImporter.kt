/*
 * Asks the media client for imported items and emits only the first, completing empty when the
 * list is empty.
 */
package com.gallavio.alvelin

import app.media.MediaApi
import com.gallavio.media.model.Item
import io.reactivex.rxjava3.core.Maybe

class AlveLinImporter(
    private val mediaClient: MediaApi
) {
    fun getAlveLinItem(): Maybe<Item> {
        return mediaClient.importAlveLin()
                    .filter { it.isNotEmpty() }
                    .map { it.first() }
    }
}
