/*
 * Backs the import checks with the configuration's very-first-sync flag and the account quota
 * fetched from the media API, both read on the io scheduler.
 */
package com.gallavio.uploadall

import app.media.MediaApi
import com.gallavio.client.configuration.Configuration
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class ConfigImportStatus(
    private val configuration: Configuration,
    private val mediaClient: MediaApi
) : ImportStatus {

    override fun getConfigFlag(): Single<Boolean> {
        return Single.fromCallable { configuration.isMediaVeryFirstSync }
            .subscribeOn(Schedulers.io())
    }

    override fun resetConfigFlag() {
        configuration.isMediaVeryFirstSync = false
    }

    /**
     * Emits true only when the quota used is zero; any error yields false, which stops the
     * first-time import.
     */
    override fun hasAtLeastOneMedia(): Single<Boolean> {
        return mediaClient.getAccountQuota().map { it.used > 0 }
            .subscribeOn(Schedulers.io())
            .map { hasMedia -> !hasMedia }
            .onErrorReturn { false } // return false in case of API error
    }

}
