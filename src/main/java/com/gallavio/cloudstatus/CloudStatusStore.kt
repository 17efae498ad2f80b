/*
 * Drives a cloud storage status screen by merging UI events with external streams into one event
 * stream. The streams carry per-media-type info, refresh progress, account quota and the current
 * plan. Each event becomes one action, each action one result, and each result is folded into an
 * immutable CloudStatusViewState. The stages are overrides of MviViewModel, so the base class
 * decides when they run. A throwable is wrapped as a GenericError result, which leaves state
 * unchanged and is turned into a one-off effect.
 */
package com.gallavio.cloudstatus

import app.viewmodel.MviViewModel
import com.gallavio.media.model.AccountQuota
import com.gallavio.subscription.model.Plan
import io.reactivex.rxjava3.core.Observable

/**
 * The four constructor sources are only read in processIntents, where each emission is mapped to
 * one event.
 */
class CloudStatusStore(
    private val mediaTypeInfoProvider: MediaTypeInfoSource,
    private val refreshInProgressObservable: Observable<Boolean>,
    private val cloudStatusQuotaProvider: AccountQuotaSource,
    private val currentPlanObservable: Observable<Plan>
) : MviViewModel<
        CloudStatusEvent,
        CloudStatusViewState,
        CloudStatusStore.CloudStatusAction,
        CloudStatusStore.CloudStatusResult,
        CloudStatusStore.CloudStatusEffect
        >() {


    // Actions mirror the events one to one, and none starts asynchronous work, so executeAction
    // only re-wraps the payload.
    sealed class CloudStatusAction {
        data class PictureMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusAction()
        data class VideoMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusAction()
        data class MusicMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusAction()
        data class DocMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusAction()
        data class RefreshStateChanged(val progress: Boolean) : CloudStatusAction()
        data class AccountQuotaChanged(val quota: AccountQuota) : CloudStatusAction()
        data class CurrentPlanChanged(val plan: Plan) : CloudStatusAction()
    }

    // GenericError is the only result that reduce ignores and the only one toEffect turns into an
    // effect.
    sealed class CloudStatusResult {
        data class PictureMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusResult()
        data class VideoMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusResult()
        data class MusicMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusResult()
        data class DocMediaTypeInfoChanged(val info: CloudStatusMediaTypeInfo) : CloudStatusResult()
        data class RefreshStateChanged(val progress: Boolean) : CloudStatusResult()
        data class AccountQuotaChanged(val quota: AccountQuota) : CloudStatusResult()
        data class CurrentPlanChanged(val plan: Plan) : CloudStatusResult()
        data class GenericError(val throwable: Throwable) : CloudStatusResult()
    }

    // Effects carry errors for one-off handling instead of storing them in the view state.
    sealed class CloudStatusEffect {
        data class GenericError(val throwable: Throwable) : CloudStatusEffect()
    }



    // The wrapped throwable reaches the screen only through toEffect, never through the state.
    override fun createErrorResult(t: Throwable): CloudStatusResult = CloudStatusResult.GenericError(t)

    // Sections start from whatever createDefault sets, typically before any source has emitted.
    override fun defaultState(): CloudStatusViewState {
        return CloudStatusViewState.createDefault()
    }

    // Each action yields exactly one synchronous result with the same payload. The when is
    // exhaustive over the sealed class, so a new action without a branch will not compile.
    override fun executeAction(action: CloudStatusAction): Observable<CloudStatusResult> {
        return when(action) {
            is CloudStatusAction.PictureMediaTypeInfoChanged -> Observable.just(
                CloudStatusResult.PictureMediaTypeInfoChanged(action.info))
            is CloudStatusAction.RefreshStateChanged -> Observable.just(
                CloudStatusResult.RefreshStateChanged(action.progress))
            is CloudStatusAction.VideoMediaTypeInfoChanged -> Observable.just(
                CloudStatusResult.VideoMediaTypeInfoChanged(action.info))
            is CloudStatusAction.MusicMediaTypeInfoChanged -> Observable.just(
                CloudStatusResult.MusicMediaTypeInfoChanged(action.info))
            is CloudStatusAction.DocMediaTypeInfoChanged -> Observable.just(
                CloudStatusResult.DocMediaTypeInfoChanged(action.info))
            is CloudStatusAction.AccountQuotaChanged -> Observable.just(
                CloudStatusResult.AccountQuotaChanged(action.quota))
            is CloudStatusAction.CurrentPlanChanged -> Observable.just(
                CloudStatusResult.CurrentPlanChanged(action.plan))
        }
    }

    // Every branch copies the state instead of mutating it, so earlier states stay valid for
    // anyone holding them.
    override fun reduce(result: CloudStatusResult, state: CloudStatusViewState): CloudStatusViewState {
        return when(result) {
            is CloudStatusResult.PictureMediaTypeInfoChanged -> {
                // A media info result replaces only the picture section's info and clears its
                // loading flag. Its updating flag is left as it was.
                state.copy(
                    pictureInfo = state.pictureInfo.copy(
                        mediaTypeInfo = result.info,
                        loading = false))
            }
            is CloudStatusResult.VideoMediaTypeInfoChanged -> {
                // Same rule as the picture branch, applied to the video section.
                state.copy(
                    videoInfo = state.videoInfo.copy(
                        mediaTypeInfo = result.info,
                        loading = false))
            }
            is CloudStatusResult.MusicMediaTypeInfoChanged -> {
                // Same rule as the picture branch, applied to the music section.
                state.copy(
                    musicInfo = state.musicInfo.copy(
                        mediaTypeInfo = result.info,
                        loading = false))
            }
            is CloudStatusResult.DocMediaTypeInfoChanged -> {
                // Same rule as the picture branch, applied to the doc section.
                state.copy(
                    docInfo = state.docInfo.copy(
                        mediaTypeInfo = result.info,
                        loading = false))
            }
            is CloudStatusResult.RefreshStateChanged -> {
                // Refresh progress applies to all four sections at once. For example, progress
                // true sets updating to true on picture, video, music and doc, while their loading
                // flags and info stay unchanged.
                state.copy(
                    pictureInfo = state.pictureInfo.copy(
                        updating = result.progress),
                    videoInfo = state.videoInfo.copy(
                        updating = result.progress),
                    musicInfo = state.musicInfo.copy(
                        updating = result.progress),
                    docInfo = state.docInfo.copy(
                        updating = result.progress))
            }
            is CloudStatusResult.AccountQuotaChanged -> {
                // The quota is stored inside its own section, and that section's loading flag is
                // cleared.
                state.copy(
                    accountQuota = state.accountQuota.copy(
                        accountQuota = result.quota,
                        loading = false))
            }
            is CloudStatusResult.CurrentPlanChanged -> {
                // The plan is replaced outright, since it has no loading flag of its own.
                state.copy(
                    plan = result.plan)
            }

            /** Effects */
            is CloudStatusResult.GenericError -> {
                // Errors leave the state untouched and are surfaced through toEffect instead.
                state
            }
        }
    }

    override fun processIntents(intents: Observable<CloudStatusEvent>, init: (() -> Unit)?) {
        // Seven source streams are merged with the UI intents. With mergeWith, an onError from any
        // one of them ends the merged stream.
        val events = intents
            .mergeWith(mediaTypeInfoProvider.pictureInfo.map { CloudStatusEvent.PictureMediaTypeInfoChanged(it) })
            .mergeWith(mediaTypeInfoProvider.videoInfo.map { CloudStatusEvent.VideoMediaTypeInfoChanged(it) })
            .mergeWith(mediaTypeInfoProvider.musicInfo.map { CloudStatusEvent.MusicMediaTypeInfoChanged(it) })
            .mergeWith(mediaTypeInfoProvider.docInfo.map { CloudStatusEvent.DocMediaTypeInfoChanged(it) })
            .mergeWith(refreshInProgressObservable.map { CloudStatusEvent.RefreshStateChanged(it) })
            .mergeWith(cloudStatusQuotaProvider.getAccountQuota().map { CloudStatusEvent.AccountQuotaChanged(it) })
            .mergeWith(currentPlanObservable.map { CloudStatusEvent.CurrentPlanChanged(it) })
        // Only the merged stream is handed to the base class, so the external sources are
        // subscribed together with the UI intents.
        super.processIntents(events, init)
    }

    // currentState is not read, so each event maps to the same action whatever the current state
    // is.
    override fun intentToActions(
        intent: CloudStatusEvent,
        currentState: CloudStatusViewState
    ) : Observable<CloudStatusAction> = when(intent) {
        is CloudStatusEvent.PictureMediaTypeInfoChanged -> Observable.just(
            CloudStatusAction.PictureMediaTypeInfoChanged(intent.info))
        is CloudStatusEvent.VideoMediaTypeInfoChanged -> Observable.just(
            CloudStatusAction.VideoMediaTypeInfoChanged(intent.info))
        is CloudStatusEvent.MusicMediaTypeInfoChanged -> Observable.just(
            CloudStatusAction.MusicMediaTypeInfoChanged(intent.info))
        is CloudStatusEvent.DocMediaTypeInfoChanged -> Observable.just(
            CloudStatusAction.DocMediaTypeInfoChanged(intent.info))
        is CloudStatusEvent.RefreshStateChanged -> Observable.just(
            CloudStatusAction.RefreshStateChanged(intent.progress))
        is CloudStatusEvent.AccountQuotaChanged -> Observable.just(
            CloudStatusAction.AccountQuotaChanged(intent.quota))
        is CloudStatusEvent.CurrentPlanChanged -> Observable.just(
            CloudStatusAction.CurrentPlanChanged(intent.plan))
    }

    // Only GenericError produces an effect. Returning null for every other result means those
    // results only change state.
    override fun toEffect(result: CloudStatusResult): CloudStatusEffect? {
        return when(result) {
            is CloudStatusResult.GenericError -> {
                CloudStatusEffect.GenericError(result.throwable)
            }
            else -> {
                null
            }
        }
    }
}
