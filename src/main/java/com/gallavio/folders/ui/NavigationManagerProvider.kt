/*
 * Supplies a Launcher by asking ServiceProvider.createActivityTracker on every call.
 */
package com.gallavio.folders.ui

import app.navigation.Launcher
import app.factory.ServiceProvider

object NavigationManagerProvider : () -> Launcher {

    override fun invoke(): Launcher {
        return ServiceProvider.createActivityTracker()
    }

}
