/*
 * Declares typed reads by key plus an Rx refresh, with a factory that builds the Firebase-backed
 * implementation.
 */
package com.gallavio.configuration

import io.reactivex.rxjava3.core.Single

interface RemoteConfig {
        fun getBoolean(key: String): Boolean

        fun getLong(key: String): Long

        fun getString(key: String): String

        fun getDouble(key: String): Double

        fun fetch(force: Boolean): Single<RemoteConfig>

        companion object {
                // Returns before initialize's asynchronous steps finish.
                fun create(defaultValues: Map<String, Any>): RemoteConfig =
                        FirebaseRemoteConfiguration().apply { initialize(defaultValues) }
        }
}
