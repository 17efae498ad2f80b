/*
 * Implements the BandwidthSaver check by combining configuration, customization and feature-flag
 * values. Each value is fetched lazily from the Controller singleton or PlatformLocator on first
 * use. isTransferAllowed evaluates the rule on the io scheduler and emits the result as a Single.
 */
package com.gallavio.bandwidthsaver

import app.dialog.FeatureFlags
import app.dialog.PlatformLocator
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.client.customization.Customization
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class BandwidthSaverCompat : BandwidthSaver {

    private val maxAllowedFileSizeThresholdForBWS: Long by lazy { customization.bandwidthSaverLargeItemsMaxFileSize }
    private val networkStatus: FeatureFlags by lazy { PlatformLocator.getFeatures() }
    private val configuration: Configuration by lazy { Controller.getInstance().configuration }
    private val customization: Customization by lazy { Controller.getInstance().customization }

    override fun isTransferAllowed(maxTransferredItemSize: Long): Single<Boolean> {
        return Single.fromCallable {

            // Returns true only when none of the inner conditions hold. Example: not on wifi,
            // saver enabled, not limited, mode on, threshold 10. A size of 5 gives false, and a
            // size of 20 gives true.
            !(isWifiConnected() || isBandwidthSaverDisabled() || isLimitedNetwork() ||
                    (isModeEnabled() && (maxTransferredItemSize <= maxAllowedFileSizeThresholdForBWS)))
        }.subscribeOn(Schedulers.io())
    }

    private fun isBandwidthSaverDisabled() = !configuration.isBandwidthSaverEnabled

    private fun isModeEnabled() = configuration.bandwidthSaverStatus == 2

    /**
     * Both the isPlaybackEnabled flag and a roamingSaver value of 2 are required.
     */
    private fun isLimitedNetwork() = networkStatus.isPlaybackEnabled && configuration.roamingSaver == 2

    private fun isWifiConnected() = networkStatus.isSharingEnabled
}
