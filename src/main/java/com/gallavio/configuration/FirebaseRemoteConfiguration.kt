/*
 * Wraps the Firebase Remote Config singleton behind RemoteConfig, so each getter reads whatever
 * value set is currently active. initialize starts an asynchronous chain (settings, then defaults,
 * then fetch and activate) and returns at once, logging each step's outcome instead of reporting
 * it to the caller. fetch later refreshes the active values and emits this same instance. Nothing
 * orders these calls, so getters can run before defaults or fetched values are in place.
 */
package com.gallavio.configuration

import com.gallavio.util.Logger
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.reactivex.rxjava3.core.Single
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class FirebaseRemoteConfiguration : RemoteConfig {
    /**
     * Every instance shares the one process-wide Firebase object, so activation through any
     * instance changes what all of them read.
     */
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    private var initialized = false

    override fun getBoolean(key: String): Boolean = remoteConfig.getBoolean(key)

    override fun getLong(key: String): Long = remoteConfig.getLong(key)

    /**
     * Only the exact sentinel is rewritten: "---" reads as "", while "" or "--" come back
     * unchanged.
     */
    override fun getString(key: String): String {
        return remoteConfig
            .getString(key)
            .let { if (it == EMPTY_REMOTE_CONFIG_STRING) "" else it }
    }

    override fun getDouble(key: String): Double = remoteConfig.getDouble(key)

    override fun fetch(force: Boolean): Single<RemoteConfig> =
        Single.create { emitter ->
            val fetchTask = if (force) remoteConfig.fetch(0L) else remoteConfig.fetch()
            fetchTask
                .addOnSuccessListener {
                    // Fetched values are only staged until activation, and the Single succeeds
                    // only after both steps, failing with the first error that occurs.
                    remoteConfig
                        .activate()
                        .addOnSuccessListener {
                            emitter.onSuccess(this)
                        }.addOnFailureListener {
                            emitter.onError(it)
                        }
                }.addOnFailureListener {
                    emitter.onError(it)
                }
        }

    /**
     * Each step starts only inside the previous step's success listener, so a failure logs its own
     * message and skips the rest; no error reaches the caller.
     */
    fun initialize(defaultValues: Map<String, Any>) {
        FirebaseRemoteConfigSettings
            .Builder()
            .build()
            .let { conf ->
                remoteConfig
                    .setConfigSettingsAsync(conf)
                    .addOnSuccessListener {
                        remoteConfig
                            .setDefaultsAsync(defaultValues)
                            .addOnSuccessListener {
                                remoteConfig
                                    .fetchAndActivate()
                                    .addOnSuccessListener {
                                        initialized = true
                                        Logger.info(REMOTE_CONFIG_LOG_TAG) { REMOTE_CONFIG_SUCCESSFULLY_INITIALIZED }
                                    }.addOnFailureListener {
                                        Logger.errorWithCause(
                                            REMOTE_CONFIG_LOG_TAG,
                                            { REMOTE_CONFIG_ERROR_ACTIVATING_AND_FETCHING },
                                            it,
                                        )
                                    }
                            }.addOnFailureListener {
                                Logger.errorWithCause(
                                    REMOTE_CONFIG_LOG_TAG,
                                    { REMOTE_CONFIG_ERROR_SETTING_DEFAULTS },
                                    it,
                                )
                            }
                    }.addOnFailureListener {
                        Logger.errorWithCause(
                            REMOTE_CONFIG_LOG_TAG,
                            { REMOTE_CONFIG_ERROR_SETTING_TS },
                            it,
                        )
                    }
            }
    }

    companion object {
        private const val REMOTE_CONFIG_LOG_TAG = "FirebaseRemoteConfiguration"

        // A remote string with this value is returned as an empty string
        private const val EMPTY_REMOTE_CONFIG_STRING = "---"

        private const val REMOTE_CONFIG_SUCCESSFULLY_INITIALIZED = "RemoteConfig has been successfully initialized"
        private const val REMOTE_CONFIG_ERROR_ACTIVATING_AND_FETCHING = "Error fetching and/or activating RemoteConfig"
        private const val REMOTE_CONFIG_ERROR_SETTING_DEFAULTS = "Error setting RemoteConfig defaults "
        private const val REMOTE_CONFIG_ERROR_SETTING_TS = "Error setting RemoteConfig"
    }
}
