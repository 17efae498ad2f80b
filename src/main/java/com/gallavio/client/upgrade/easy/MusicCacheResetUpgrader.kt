package com.gallavio.client.upgrade.easy

import app.dialog.PlatformLocator

class MusicCacheResetUpgrader : Upgrader{

    /**
     * Rebuilds the music source's cached state on every call; always returns true.
     */
    override fun needsUpgrade(): Boolean {
        PlatformLocator.getSettings().resetCache(512)
        return true
    }
}
