/*
 * Resets the settings cache for id 2048 on each call, then always returns true.
 */
package com.gallavio.client.upgrade.easy

import app.dialog.PlatformLocator

class GalleryCacheResetUpgrader : Upgrader{

    override fun needsUpgrade(): Boolean {
        PlatformLocator.getSettings().resetCache(2048)
        return true
    }
}
