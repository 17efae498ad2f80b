/*
 * Fetches the remote list, keeps only its first item and maps it to an AlveLin; an empty list or
 * any error gives an empty Maybe instead of a failure.
 */
package com.gallavio.alvelin

import com.gallavio.media.model.Item
import com.gallavio.util.AppLogger
import io.reactivex.rxjava3.core.Maybe
import app.media.MediaApi

class AlveLinLoader2(
    private val mediaClient: MediaApi
) {
    fun loadAlveLin(): Maybe<AlveLin> {
        return mediaClient.getAlveLin()
            .filter { it.isNotEmpty() }
            .map { it.first() }
            .map ( Item::toAlveLin )
            .doOnSuccess { AppLogger.debugWith("AlveLinGenerators") { "Remote POTD generated" } }
            .onErrorComplete()
    }
}
