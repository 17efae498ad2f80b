/*
 * Supplies a BandwidthSaverController by asking ServiceProvider to create one on every call.
 */
package com.gallavio.folders.ui

import com.gallavio.client.controller.BandwidthSaverController
import app.factory.ServiceProvider

object BandwidthSaverProvider : () -> BandwidthSaverController {

    override fun invoke(): BandwidthSaverController {
        return ServiceProvider.createBandwidthController()
    }

}
