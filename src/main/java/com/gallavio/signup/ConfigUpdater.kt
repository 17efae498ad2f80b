package com.gallavio.signup

import io.reactivex.rxjava3.core.Completable

/**
 * Updates configuration based on network status.
 */
interface ConfigUpdater {
    /**
     * Updates the configuration based on the network status.
     */
    fun updateConfigurationOnConnect(): Completable
}
