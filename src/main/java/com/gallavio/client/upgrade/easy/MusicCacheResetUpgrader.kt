package com.gallavio.client.upgrade.easy

import app.dialog.PlatformLocator

class MusicCacheResetUpgrader : Upgrader{

    /**
     * Resets the downloads cache on every call; always returns true.
     */
    override fun needsUpgrade(): Boolean {
        PlatformLocator.getDownloads().resetCache()
        return true
    }
}
