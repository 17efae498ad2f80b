/*
 * When the injected flags report playback enabled and the configuration's roaming saver value is
 * 2, sets that value to 1 and notifies configuration listeners, running the check on the IO
 * scheduler. Any other state leaves the configuration untouched.
 */
package com.gallavio.signup

import com.gallavio.client.configuration.Configuration
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import app.dialog.FeatureFlags

class NetworkAwareConfigUpdater(
    private val configuration: Configuration,
    private val networkStatus: FeatureFlags,
) : ConfigUpdater {

    override fun updateConfigurationOnConnect(): Completable {
        // fromCallable defers the work until subscription, and each subscription checks the
        // condition again.
        return Completable.fromCallable {
            updateConfigurationIfConnected()
        }.subscribeOn(Schedulers.io())
    }

    private fun updateConfigurationIfConnected() {
        if (networkStatus.isPlaybackEnabled() && configuration.roamingSaver == 2) {
            configuration.setRoamingSaver(1)
            configuration.notifyChanged()
        }
    }
}
