/*
 * Decides whether client tagging may run and supplies its tuning values. isEnabled combines three
 * switches with AND: the system-information flag, the tagging remote-config flag and the SyveBex
 * remote-config flag. Only when all three are true does it check whether the SCENES user feature
 * is ACTIVE. The remote-config flags are read once, on first use, and kept for this instance's
 * lifetime. A failed read is recorded to Crashlytics and falls back to RemoteConfigDefaults. The
 * other values are read from remote config on every access.
 */
package com.gallavio.android.tagging

import app.syvebex.SyveBexCustomization2
import app.feature.FeatureRepository
import app.sysinfo2.SystemInformationRepository
import com.gallavio.configuration.RemoteConfig
import app.config.RemoteConfigDefaults
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.features.model.Feature
import com.gallavio.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class SyveBexCustomization(
        private val systemInformationRepository: SystemInformationRepository,
        private val userFeatureRepository: FeatureRepository,
        private val remoteConfigDefault: RemoteConfigDefaults,
        private val remoteConfig: RemoteConfig
) : SyveBexCustomization2 {

    /**
     * Any Throwable from the lookup is caught, so a broken config gives the default value instead
     * of failing isEnabled.
     */
    private fun readSyveBexEnabledFromRemoteConfig(): Boolean {
        return try {
            remoteConfig.getBoolean(RemoteConfigKey.AndroidSyveBexEnabled.key)
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            AppLogger.error(TAG, { "Failed to read remote configuration" }, e)
            remoteConfigDefault.isAndroidSyveBexEnabled()
        }.also { enabled ->
            if (enabled) AppLogger.info(TAG) { "Android client tagging enabled from remote config" } else AppLogger.info(TAG) { "Android client tagging disabled from remote config" }
        }
    }

    /**
     * Evaluated only the first time isEnabled's chain reaches it, so later remote-config updates
     * do not change this instance's answer.
     */
    private val isSyveBexEnabledFromRemoteConfig: Boolean by lazy { readSyveBexEnabledFromRemoteConfig() }

    private fun readEnabledFromSystemInformation(): Single<Boolean> {
        // A null syveBexEnabled counts as disabled.
        return systemInformationRepository.get(false)
                .map { s -> s.syveBexEnabled ?: false }
                .map { enabled -> if (enabled) AppLogger.info(TAG) { "Client tagging enabled from system information" } else AppLogger.info(TAG) { "Client tagging disabled from system information" } ; enabled }
    }

    /**
     * The lazy caches the built Single, not its result, so the mapping and logging run again on
     * every subscription.
     */
    private val isEnabledFromSystemInformation: Single<Boolean> by lazy { readEnabledFromSystemInformation() }

    private fun getEnabledFromSystemInformation(): Single<Boolean> = isEnabledFromSystemInformation

    /**
     * lastElement waits for the feature stream to complete and uses its final status. If the
     * stream completes without emitting, the result is false.
     */
    private fun readEnabledFromUserFeatures(): Single<Boolean> = userFeatureRepository
            .observeFeature(UserFeature.SCENES)
            .map { f -> f.status == Feature.Status.ACTIVE }
            .lastElement()
            .defaultIfEmpty(false)
            .map { enabled -> if (enabled) AppLogger.info(TAG) { "Tagging enabled from user features" } else AppLogger.info(TAG) { "Tagging disabled from user features" } ; enabled }

    private val isEnabledFromUserFeatures: Single<Boolean> by lazy { readEnabledFromUserFeatures() }

    private fun getEnabledFromUserFeatures(): Single<Boolean> = isEnabledFromUserFeatures

    /**
     * Same read-once-with-fallback pattern as the SyveBex flag, but for the general tagging key.
     */
    private fun readTaggingEnabledFromRemoteConfig(): Boolean {
        return try {
            val value = remoteConfig.getBoolean(RemoteConfigKey.TaggingEnabled.key)
            value
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            AppLogger.error(TAG, { "Failed to read remote configuration" }, e)
            remoteConfigDefault.isTaggingEnabled()
        }.also { enabled ->
            if (enabled) AppLogger.info(TAG) { "Tagging enabled from remote config" } else AppLogger.info(TAG) { "Tagging disabled from remote config" }
        }
    }

    private val isTaggingEnabledFromRemoteConfig: Boolean by lazy { readTaggingEnabledFromRemoteConfig() }

    companion object {
        private const val TAG = "SyveBexCustomization"
    }

    override val batchSize: Int get() {
        return 5
    }

    /**
     * Re-read on every access, unlike the cached flags. toInt keeps only the low 32 bits of the
     * Long.
     */
    override val maxFailures: Int get() {
        return remoteConfig.getLong(RemoteConfigKey.AndroidSyveBexMaxTagsPerBgSession.key).toInt().also { maxTags ->
            AppLogger.info(TAG) { maxTagsMessage(maxTags) }
        }
    }

    private fun maxTagsMessage(maxTags: Int): String {
        return "Max tags per bg session = $maxTags"
    }

    /**
     * Returns the opt-in-date-only flag, read fresh on each call. There is no try/catch here, so a
     * failing read propagates to the caller.
     */
    override fun isEnabledNow(): Boolean {
        return remoteConfig.getBoolean(RemoteConfigKey.TaggingAfterOptInDateOnly.key).also { enabled ->
            AppLogger.info(TAG) { optInDateOnlyMessage(enabled) }
        }
    }

    private fun optInDateOnlyMessage(enabled: Boolean): String {
        return "Tagging after opt-in date only = $enabled"
    }

    /**
     * Example: system information true, tagging true, SyveBex false gives false without querying
     * user features. All three true defers to the SCENES status. subscribeOn moves the
     * subscription onto the io scheduler.
     */
    override fun isEnabled(): Single<Boolean> = getEnabledFromSystemInformation()
            .map { systemInformationEnabled -> systemInformationEnabled && isTaggingEnabledFromRemoteConfig }
            .map { first -> first && isSyveBexEnabledFromRemoteConfig }
            .flatMap { enabled -> if (enabled) getEnabledFromUserFeatures() else Single.just(false) }
            .subscribeOn(Schedulers.io())
}
