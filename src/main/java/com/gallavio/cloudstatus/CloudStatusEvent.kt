/*
 * Sealed set of cloud status change events: a refresh progress flag, per-media-type info for
 * pictures, videos, music and documents, the account quota and the current plan. Because the class
 * is sealed, a when over it can be exhaustive without an else branch.
 */
package com.gallavio.cloudstatus

import com.gallavio.media.model.AccountQuota
import com.gallavio.subscription.model.Plan

sealed class CloudStatusEvent {
    data class RefreshStateChanged(val progress: Boolean) : CloudStatusEvent()

    data class PictureMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusEvent()
    data class VideoMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusEvent()
    data class MusicMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusEvent()
    data class DocMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusEvent()

    data class AccountQuotaChanged(val quota: AccountQuota) : CloudStatusEvent()
    data class CurrentPlanChanged(val plan: Plan) : CloudStatusEvent()
}
