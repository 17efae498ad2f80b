/*
 * Acts as a suspend progress callback for an export; each call puts the preview's progress
 * indicator into indeterminate mode.
 */
package com.altarel.rtscannersdk

import com.altarel.rtscannersdk.ui.PreviewFragment

internal class ExportProgressCollector(private val fragment: PreviewFragment) : suspend (Double, Throwable?) -> Unit {
    override suspend fun invoke(progress: Double, error: Throwable?) {
        fragment.binding!!.progressIndicator.isIndeterminate = true
    }
}
