package com.gallavio.uploadall

import io.reactivex.rxjava3.core.Single

/**
 * resetConfigFlag is synchronous, unlike the two Single-returning checks.
 */
interface ImportStatus {
    /**
     * Returns true if the client is performing the very first sync (by reading the config flag).
     */
    fun getConfigFlag(): Single<Boolean>

    /**
     * Resets the config flag.
     */
    fun resetConfigFlag()

    /**
     * Returns true if the media client reports that the user has no media yet, false on error.
     */
    fun hasAtLeastOneMedia(): Single<Boolean>
}
