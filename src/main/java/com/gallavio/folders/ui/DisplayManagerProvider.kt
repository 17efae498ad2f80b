/*
 * Supplies a ScreenNavigator taken from ServiceProvider.getAppSettings each time it is invoked.
 */
package com.gallavio.folders.ui

import app.display.ScreenNavigator
import app.factory.ServiceProvider

object DisplayManagerProvider : () -> ScreenNavigator {

    override fun invoke(): ScreenNavigator {
        return ServiceProvider.getAppSettings()
    }

}
