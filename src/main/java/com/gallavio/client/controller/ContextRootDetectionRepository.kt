package com.gallavio.client.controller

import android.content.Context
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.scottyab.rootbeer.RootBeer

/**
 * Implementation of the [RootDetectionRepository] which checks whether the device running the app
 * is rooted or not.
 */
class ContextRootDetectionRepository(private val context: Context) : RootDetectionRepository {

    override fun isRooted(): Boolean {
        // When this is true the other checks are skipped and the device counts as not rooted.
        if (CommonUtils.isEmulator()) return false

        val utils = RootBeer(context)
        return utils.detectRootManagementApps() || utils.detectPotentiallyDangerousApps() || utils.checkForSuBinary()
    }
}
