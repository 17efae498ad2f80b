/*
 * Immutable cloud status screen state: account quota, optional plan, and one loading/updating slot
 * per media type, each starting as loading with no data.
 */
package com.gallavio.cloudstatus

import com.gallavio.media.model.AccountQuota
import com.gallavio.subscription.model.Plan

data class CloudStatusViewState(
    val accountQuota: QuotaViewState,
    val plan: Plan?,
    val pictureInfo: MediaTypeViewState,
    val videoInfo: MediaTypeViewState,
    val musicInfo: MediaTypeViewState,
    val docInfo: MediaTypeViewState
) {

    companion object {
        /**
         * Initial state before any source emits: every section loading, plan unknown.
         */
        fun createDefault() = CloudStatusViewState(
            accountQuota = QuotaViewState(),
            plan = null,
            pictureInfo = MediaTypeViewState(),
            videoInfo = MediaTypeViewState(),
            musicInfo = MediaTypeViewState(),
            docInfo = MediaTypeViewState()
        )
    }

    /**
     * Updating defaults to false, so a fresh entry reads as a first load rather than a refresh.
     */
    data class MediaTypeViewState(
        val mediaTypeInfo: CloudStatusMediaTypeInfo? = null,
        val loading: Boolean = true,
        val updating: Boolean = false
    )

    data class QuotaViewState(
        val accountQuota: AccountQuota? = null,
        val loading: Boolean = true
    )
}
