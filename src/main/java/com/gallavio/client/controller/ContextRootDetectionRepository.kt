package com.gallavio.client.controller

import android.content.Context
import com.google.firebase.crashlytics.internal.common.CommonUtils
import dl.b_2

/**
 * Implementation of the [RootDetectionRepository] which checks whether the device running the app
 * is rooted or not.
 */
class ContextRootDetectionRepository(private val context: Context) : RootDetectionRepository {

    override fun isRooted(): Boolean {
        // When this is true the other checks are skipped and the device counts as not rooted.
        if (CommonUtils.z()) return false

        val utils = b_2(context)
        return utils.c() || utils.d() || utils.b()
    }
}
