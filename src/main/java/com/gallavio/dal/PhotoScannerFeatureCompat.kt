/*
 * Decides synchronously whether the photo scanner is enabled. The customization, the remote config
 * PhotoScanEnabled flag and the scanner user feature check must all pass, in that order, and later
 * checks are skipped once one fails. The user feature check relies only on cached system
 * information and the cached feature lookup.
 */
package com.gallavio.dal

import app.feature.FeatureRepository
import app.sysinfo2.SystemInformationRepository
import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfig
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.features.model.Feature
import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.util.SapiVersion
import java.util.Optional

@Suppress("IfThenToElvis")
class PhotoScannerFeatureCompat(
    private val systemInformationRepository: SystemInformationRepository,
    private val userFeatureRepository: FeatureRepository,
    private val remoteConfig: RemoteConfig,
    private val customization: Customization,
) {

    /**
     * Empty when no system information is cached or the version is the unknown marker. Otherwise
     * true when the parsed SAPI version is at least 30.0.0, compared by SapiVersion rather than as
     * strings.
     */
    private fun serverSupportsAsUserFeatures(): Optional<Boolean> {
        val sapiVersion = systemInformationRepository
            .findCached()
            .map(SystemInformation::sapiVersion)
        return if (sapiVersion.isPresent && sapiVersion.get() != SAPI_VERSION_UNKNOWN) {
            val currentSapiVersion = SapiVersion.parse(sapiVersion.get())
            val scannerAsFeatureInitialSapiVersion =
                SapiVersion.parse(SAPI_VERSION_SCANNER_AS_FEATURE)
            Optional.of(currentSapiVersion >= scannerAsFeatureInitialSapiVersion)
        } else {
            Optional.empty()
        }
    }

    /**
     * No cached version, or the unknown marker, gives false. This differs from
     * CollageFeatureHookChecker, which treats the unknown marker as supported.
     */
    private fun isScannerUserFeatureActive(): Boolean {
        return serverSupportsAsUserFeatures().let { isUserFeatures ->
            val isFeatureActive = if (isUserFeatures.isPresent) {
                if (isUserFeatures.get()) {
                    // At 30.0.0 or above, a SCANNER feature that is missing or present but not
                    // ACTIVE makes this false.
                    val feature = userFeatureRepository.findFeature(UserFeature.SCANNER)
                    feature.isPresent && feature.get().status == Feature.Status.ACTIVE
                } else {
                    // Below 30.0.0 the feature repository is never queried, and the scanner counts
                    // as active.
                    true
                }
            } else {
                false
            }

            return isFeatureActive
        }
    }

    /**
     * The short-circuiting && means that when customization says the scanner is unavailable,
     * neither remote config nor the cached version is read.
     */
    public fun isPhotoScannerEnabled(): Boolean {
        return customization.isPhotoScannerAvailable() &&
            remoteConfig.getBoolean(RemoteConfigKey.PhotoScanEnabled.key) &&
            this.isScannerUserFeatureActive()
    }

    companion object {
        private const val SAPI_VERSION_UNKNOWN = "SAPI_VERSION_UNKNOWN"
        private const val SAPI_VERSION_SCANNER_AS_FEATURE = "30.0.0"
    }
}
