/*
 * Schedules and cancels batch tagging work using an Android Context.
 */
package com.gallavio.tagging.batch

import android.content.Context

interface TaggingBatchScheduler {
    fun schedule(context: Context)
    fun cancel(context: Context)
}
