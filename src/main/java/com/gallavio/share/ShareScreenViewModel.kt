/*
 * Checks four shared sections on the IO scheduler and turns each answer into a Loading, Empty or
 * Active section state: two labels in item storage, linked folders and shared links. Intents
 * become actions, and executing an action merges the four checks, so results arrive in whatever
 * order they finish and each one updates only its own section. A failed check still settles its
 * section as Empty and then emits an Error result. That Error result leaves the state unchanged
 * and is turned into a one-off effect.
 */
package com.gallavio.share

import com.gallavio.client.source.ItemStorageAccess
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.share.ShareScreenViewState.SharedSectionState
import com.gallavio.util.fromVarargs
import intents.ShareIntent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import app.sharedlinks.SharedLinkRepository
import app.viewmodel.MviViewModel

class ShareScreenViewModel(
    private val collaborativeLabelsManager: ItemStorageAccess,
    private val foldersViewRepository: FoldersViewRepository,
    private val sharedLinksRepository: SharedLinkRepository
) : MviViewModel<ShareIntent, ShareScreenViewState, ShareScreenViewModel.Action, ShareScreenViewModel.Result, ShareScreenViewModel.Effect>() {

    private fun refresh(): Observable<Result> {
        // Merging lets a slow source arrive later without holding back the others. Each
        // withFallback stops one failing check from ending the merged stream.
        return Observable.merge(
            loadAlbumsAvailability().withFallback(Result.SharedAlbumsAvailability(false)),
            loadSetsAvailability().withFallback(Result.SharedSetsAvailability(false)),
            loadFoldersAvailability().withFallback(Result.SharedFoldersAvailability(false)),
            loadLinksAvailability().withFallback(Result.SharedLinksAvailability(false))
        )
    }

    private fun loadAlbumsAvailability(): Single<Result.SharedAlbumsAvailability> {
        return Single.fromCallable { isGalleryAvailable() }
            .map { available -> Result.SharedAlbumsAvailability(available) }
            .subscribeOn(Schedulers.io())
    }

    private fun isGalleryAvailable(): Boolean {
        return collaborativeLabelsManager.exists("gallery")
    }

    private fun loadSetsAvailability(): Single<Result.SharedSetsAvailability> {
        return Single.fromCallable { isDocsAvailable() }
            .map { available -> Result.SharedSetsAvailability(available) }
            .subscribeOn(Schedulers.io())
    }

    private fun isDocsAvailable(): Boolean {
        return collaborativeLabelsManager.exists("docs")
    }

    private fun loadFoldersAvailability(): Single<Result.SharedFoldersAvailability> {
        // Only emptiness matters here, so a single linked folder is enough to mark the section
        // Active.
        return foldersViewRepository
            .getLinkedFolders(limit = 1)
            .map { it.isNotEmpty() }
            .map { available -> Result.SharedFoldersAvailability(available) }
            .subscribeOn(Schedulers.io())
    }

    private fun loadLinksAvailability(): Single<Result.SharedLinksAvailability> {
        return sharedLinksRepository
            .hasSharedLinks()
            .map { available -> Result.SharedLinksAvailability(available) }
            .subscribeOn(Schedulers.io())
    }

    // On failure, emits the given default result followed by an error result
    private fun Single<out Result>.withFallback(defaultOnError: Result): Observable<Result> {
        // The identity map widens the element type to Result, so onErrorResumeNext can emit the
        // default and Error results of other subtypes. For example, if hasSharedLinks fails, the
        // stream yields SharedLinksAvailability(false) and then Error(e), which marks the links
        // section Empty and raises an effect.
        return this
            .toObservable()
            .map<Result> { it }
            .onErrorResumeNext { throwable: Throwable -> fromVarargs(defaultOnError, Result.Error(throwable)) }
    }

    override fun createErrorResult(throwable: Throwable) = Result.Error(throwable)
    override fun defaultState() = ShareScreenViewState.initialState()

    override fun intentToActions(
        intent: ShareIntent,
        currentViewState: ShareScreenViewState
    ): Observable<Action> {
        return when (intent) {
            is ShareIntent.Refresh -> Observable.just(Action.Refresh)
        }
    }

    override fun executeAction(action: Action): Observable<Result> {
        // Start emits Loading first, so all four sections reset before the new answers arrive.
        // Refresh keeps the previous states on screen until each check replaces its own.
        return when (action) {
            is Action.Start -> refresh().startWithItem(Result.Loading)
            is Action.Refresh -> refresh()
        }
    }

    /**
     * Each availability result copies only its own section. Error returns the state untouched
     * because withFallback has already settled the failing section.
     */
    override fun reduce(result: Result, currentViewState: ShareScreenViewState): ShareScreenViewState {
        return when (result) {
            is Result.Loading -> currentViewState.copy(
                sharedAlbumsState = SharedSectionState.Loading,
                sharedSetsState = SharedSectionState.Loading,
                sharedFoldersState = SharedSectionState.Loading,
                sharedLinksState = SharedSectionState.Loading
            )
            is Result.SharedAlbumsAvailability -> currentViewState.copy(
                sharedAlbumsState = result.available.toSectionState()
            )
            is Result.SharedSetsAvailability -> currentViewState.copy(
                sharedSetsState = result.available.toSectionState()
            )
            is Result.SharedFoldersAvailability -> currentViewState.copy(
                sharedFoldersState = result.available.toSectionState()
            )
            is Result.SharedLinksAvailability -> currentViewState.copy(
                sharedLinksState = result.available.toSectionState()
            )
            is Result.Error -> currentViewState
        }
    }

    /**
     * Maps true to Active and false to Empty, so a finished check never leaves its section in
     * Loading.
     */
    private fun Boolean.toSectionState() = if (this) SharedSectionState.Active else SharedSectionState.Empty

    override fun toEffect(result: Result): Effect? {
        return when (result) {
            is Result.Error -> {
                // Subclasses of IOException also map to NetworkError. Every other throwable is
                // carried on in GenericError.
                if (result.throwable is IOException) {
                    Effect.NetworkError
                } else {
                    Effect.GenericError(result.throwable)
                }
            }
            else -> null
        }
    }

    sealed class Action {
        class Start : Action()

        object Refresh : Action()
    }

    sealed class Result {
        object Loading : Result()
        data class SharedAlbumsAvailability(val available: Boolean) : Result()
        data class SharedSetsAvailability(val available: Boolean) : Result()
        data class SharedFoldersAvailability(val available: Boolean) : Result()
        data class SharedLinksAvailability(val available: Boolean) : Result()
        data class Error(val throwable: Throwable) : Result()
    }

    sealed class Effect {
        object NetworkError : Effect()
        data class GenericError(val throwable: Throwable) : Effect()
    }
}
