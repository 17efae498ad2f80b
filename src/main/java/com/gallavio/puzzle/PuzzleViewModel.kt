/*
 * Drives a picture puzzle screen in MVI style. intentToActions turns UI intents into Actions using
 * the current state, and executeAction turns each Action into an ordered stream of Results. reduce
 * folds those Results into a new PuzzleViewState, and toEffect turns some of them into one-off
 * Effects. Puzzles come from bitmapProvider as a PuzzleSource, whose bitmap is cropped to
 * maxAspectRatio and cut into a shuffled rowsCount by columnsCount grid by the mapper objects.
 * Analytics events are sent from reduce, for Analytics results and when a swap solves the puzzle.
 */
package com.gallavio.puzzle

import analytics.Analytics2
import android.content.Intent
import android.graphics.Bitmap
import app.viewmodel.MviViewModel
import com.gallavio.analytics.constants.Event
import com.gallavio.sapi.SAPIException
import com.gallavio.util.MediaFolder
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Maybe
import java.io.IOException

/**
 * rowsCount and columnsCount set the grid and divide the bitmap size in computePieceSize, so a
 * zero would throw on integer division; maxAspectRatio is the largest ratio an image keeps before
 * it is center-cropped.
 */
class PuzzleViewModel(
    private val bitmapProvider: PuzzleSource2,
    private val rowsCount: Int,
    private val columnsCount: Int,
    private val maxAspectRatio: Double,
    private val analytics: Analytics2
) : MviViewModel<
        PuzzleAction,
        PuzzleViewState,
        PuzzleViewModel.Action,
        PuzzleViewModel.Result,
        PuzzleViewModel.Effect>() {

    override fun defaultState() = PuzzleViewState.createDefault()

    /**
     * Throwables become Result.GenericError, which toEffect sorts into offline, service or generic
     * error effects.
     */
    override fun createErrorResult(throwable: Throwable) = Result.GenericError(throwable)

    /**
     * Result order matters. Puzzle-building actions emit the new puzzle first, or nothing if the
     * source Maybe completes empty, and then their follow-up results. The one-more actions start
     * with ResetResult, so the old puzzle is cleared before the new one arrives. Challenge emits
     * ChallengeSharedResult before the key. createShareIntent runs while the Observable is built,
     * because Observable.just takes an already computed value. The as Result casts widen the
     * stream type so that other Result subtypes can be appended.
     */
    override fun executeAction(action: Action): Observable<Result> = when (action) {
        is Action.InitializeAction -> createPuzzle()
            .map(WrapNewPuzzleMapper)
            .toObservable()
            .concatWith(Observable.just(Result.PuzzleCreatedResult))
            .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_OPENED)))
        is Action.Swap -> Observable.just(
            Result.Swap(action.from, action.to)
        )
        is Action.Share -> Observable.just<Result>(
            Result.Share(action.bitmapSource.createShareIntent())
        )
            .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_SHARED)))
        is Action.OneMoreRandomAction -> createPuzzle()
            .map(WrapRandomPuzzleMapper)
            .toObservable()
            .startWithItem(Result.ResetResult)
            .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_ONE_MORE_RANDOM)))
        is Action.OneMoreSelected -> createPuzzleFromItemId(action.itemId)
            .map(WrapSelectedPuzzleMapper)
            .toObservable()
            .startWithItem(Result.ResetResult as Result)
            .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_ONE_MORE_SELECTED)))
        is Action.HelpAction -> Observable.just(
            Result.HelpResult
        )
        is Action.CloseAction -> Observable.just(
            Result.ShowCloseWarningResult
        )
        is Action.ForceCloseAction -> Observable.just(
            Result.CloseResult as Result
        ).concatWith(Observable.just(Result.Analytics(Event.PUZZLE_EXIT)))
        is Action.Challenge -> action.bitmapSource.observeMediaSetKey()
            .map(WrapChallengeKeyMapper)
            .toObservable()
            .startWithItem(Result.ChallengeSharedResult as Result)
            .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_CHALLENGE_SHARED)))
        is Action.InitializeWithMediaSet -> createPuzzleFromMediaSet(action.key)
            .map(WrapChallengePuzzleMapper)
            .toObservable()
            .concatWith(Observable.just(Result.ChallengeAcceptedResult))
            .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_CHALLENGE_ACCEPTED)))
            .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_OPENED)))
        is Action.ShareAppAction -> Observable.just(
            Result.ShareAppResult
        )
        is Action.DownloadPicture -> Observable.just(
            Result.DownloadPicture(action.bitmapSource)
        )
    }

    /**
     * Start, Refresh and DownloadPicture use the loaded puzzle's source and emit no action when
     * there is no puzzle; Clear never emits. The other intents map one-to-one onto actions as
     * written: for example, Stop asks for a random new puzzle and Cancel forces the close.
     */
    override fun intentToActions(intent: PuzzleAction, currentViewState: PuzzleViewState): Observable<Action> = when (intent) {
        is PuzzleAction.Dismiss -> Observable.just(
            Action.InitializeAction
        )
        is PuzzleAction.Swap -> Observable.just(
            Action.Swap(intent.from, intent.to)
        )
        is PuzzleAction.Start -> currentViewState.puzzle?.let { puzzle ->
            Observable.just<Action>(
                Action.Share(puzzle.source)
            )
        } ?: Observable.empty()
        is PuzzleAction.Stop -> Observable.just(
            Action.OneMoreRandomAction
        )
        is PuzzleAction.OneMoreSelected -> Observable.just(
            Action.OneMoreSelected(intent.itemId)
        )
        is PuzzleAction.Retry -> Observable.just(
            Action.HelpAction
        )
        is PuzzleAction.Reset -> Observable.just(
            Action.CloseAction
        )
        is PuzzleAction.Cancel -> Observable.just(
            Action.ForceCloseAction
        )
        is PuzzleAction.Refresh -> currentViewState.puzzle?.let { puzzle ->
            Observable.just<Action>(
                Action.Challenge(puzzle.source)
            )
        } ?: Observable.empty()

        is PuzzleAction.InitializeWithMediaSet -> Observable.just(
            Action.InitializeWithMediaSet(intent.key)
        )
        is PuzzleAction.Pause -> Observable.just(
            Action.ShareAppAction
        )
        is PuzzleAction.DownloadPicture -> currentViewState.puzzle?.let { puzzle ->
            Observable.just<Action>(
                Action.DownloadPicture(puzzle.source)
            )
        } ?: Observable.empty()
        is PuzzleAction.Clear -> Observable.empty()

    }

    /**
     * Results that toEffect handles fall to else and leave the state as it is. NewPuzzle and
     * NewChallengePuzzle differ only in challengeMode, and ResetResult clears the puzzle but keeps
     * challengeMode.
     */
    override fun reduce(result: Result, currentViewState: PuzzleViewState): PuzzleViewState = when (result) {
        is Result.NewPuzzle -> currentViewState.copy(
            puzzle = result.puzzle,
            helpEnabled = true,
            challengeMode = false,
            startTime = 0,
            elapsedTime = 0
        )
        is Result.NewChallengePuzzle -> currentViewState.copy(
            puzzle = result.puzzle,
            helpEnabled = true,
            challengeMode = true,
            startTime = 0,
            elapsedTime = 0
        )
        is Result.ResetResult -> currentViewState.copy(
            puzzle = null,
            helpEnabled = false,
            startTime = 0,
            elapsedTime = 0
        )
        is Result.Swap -> {
            // A startTime of 0 means the timer has not started, so the first swap stamps the clock
            // and later swaps keep that value. For example, a first swap at 1000 ms and a solving
            // swap at 61000 ms give an elapsedTime of 60000.
            val startTime = currentViewState.startTime.takeIf { it != 0L } ?: System.currentTimeMillis()
            // The swap is applied to puzzle.copy(), which becomes the new state's puzzle. With no
            // puzzle the swap is skipped, the else branch runs and only startTime is set.
            val puzzle = currentViewState.puzzle?.copy()
            puzzle?.swapPieces(result.from, result.to)

            // A solving swap sends PUZZLE_COMPLETED directly from reduce and turns help off.
            if (puzzle?.isSolved == true) {
                trackEvent(Event.PUZZLE_COMPLETED)

                currentViewState.copy(
                    puzzle = puzzle,
                    helpEnabled = false,
                    startTime = startTime,
                    elapsedTime = System.currentTimeMillis() - startTime
                )
            } else {
                currentViewState.copy(
                    puzzle = puzzle,
                    startTime = startTime
                )
            }
        }
        is Result.HelpResult -> {
            // Marks the first piece in the copy that is not in place. It also marks the piece that
            // getPiece returns for that piece's originalPosition in the current state's puzzle.
            // The !! holds because the copy is non-null only when that puzzle is.
            val puzzle = currentViewState.puzzle?.copy()
            puzzle?.pieces?.firstOrNull { !it.isInPlace }?.let { piece ->
                piece.pendingHelpAnimation = true
                currentViewState.puzzle!!.getPiece(piece.originalPosition).pendingHelpAnimation = true
            }

            // Help is turned off after one use, even when every piece is already in place; only
            // NewPuzzle and NewChallengePuzzle turn it back on.
            currentViewState.copy(
                puzzle = puzzle,
                helpEnabled = false
            )
        }

        is Result.Analytics -> {
            // Analytics results only trigger tracking and return the state unchanged.
            trackEvent(result.event)
            currentViewState
        }
        else -> currentViewState
    }

    /**
     * NewPuzzle, NewChallengePuzzle, ResetResult, Swap, HelpResult and Analytics fall to else and
     * yield no effect.
     */
    override fun toEffect(result: Result) = when (result) {
        is Result.PuzzleCreatedResult -> Effect.PuzzleCreatedEffect
        is Result.ChallengeAcceptedResult -> Effect.ChallengeAcceptedEffect
        is Result.Share -> Effect.SendShareIntent(result.intent)
        is Result.ShowCloseWarningResult -> Effect.ShowCloseWarningEffect
        is Result.CloseResult -> Effect.CloseEffect
        is Result.GenericError -> when (val throwable = result.throwable) {
            is IOException -> Effect.ShowOfflineErrorEffect
            is SAPIException -> if (throwable.code == "MED-1011") {
                // An IOException counts as offline; a SAPIException with this one code shows the
                // service error, and any other code falls back to the generic error.
                Effect.ShowServiceErrorEffect
            } else {
                Effect.GenericError(result.throwable)
            }
            else -> Effect.GenericError(result.throwable)
        }
        is Result.Challenge -> Effect.ShareChallenge(result.key)
        is Result.ChallengeSharedResult -> Effect.ChallengeSharedEffect
        is Result.ShareAppResult -> Effect.ShareAppEffect
        is Result.DownloadPicture -> Effect.DownloadPicture(result.bitmapSource)
        else -> null
    }

    /**
     * The three create functions differ only in how bitmapProvider picks the source: any source,
     * by remote item id, or by media set key. All three then go through handleBitmapSource.
     */
    private fun createPuzzle(): Maybe<Puzzle> {
        return bitmapProvider.get().handleBitmapSource()
    }

    private fun createPuzzleFromItemId(itemId: Long): Maybe<Puzzle> {
        return bitmapProvider.getByRemoteId(itemId).handleBitmapSource()
    }

    private fun createPuzzleFromMediaSet(key: String): Maybe<Puzzle> {
        return bitmapProvider.getByMediaSetKey(key).handleBitmapSource()
    }

    /**
     * Integer division drops leftover pixels. For example, a 1000 px wide bitmap with 3 columns
     * gives 333 px pieces, and the last pixel column is unused.
     */
    private fun computePieceSize(bitmap: Bitmap) = MediaFolder(
        bitmap.width / columnsCount,
        bitmap.height / rowsCount
    )

    /**
     * Over the limit, a landscape image is trimmed in width and any other image in height, keeping
     * the center. For example, a landscape 4000x1000 bitmap with maxAspectRatio 2.0 gets a
     * newWidth of 2000 that starts at x = 1000.
     */
    private fun cropToAspectRatio(bitmap: Bitmap): Bitmap = if (bitmap.aspectRatio > maxAspectRatio) {
        if (bitmap.isLandscape) {
            val newWidth = (bitmap.height * maxAspectRatio).toInt()
            Bitmap.createBitmap(
                bitmap,
                (bitmap.width - newWidth) / 2,
                0,
                newWidth,
                bitmap.height
            )
        } else {
            // When this branch runs, a 1000x3000 bitmap with maxAspectRatio 1.5 gets a newHeight
            // of 1500 that starts at y = 750.
            val newHeight = (bitmap.width * maxAspectRatio).toInt()
            Bitmap.createBitmap(
                bitmap,
                0,
                (bitmap.height - newHeight) / 2,
                bitmap.width,
                newHeight
            )
        }
    } else {
        // Within the limit, the same bitmap instance is returned.
        bitmap
    }

    /**
     * An empty provider Maybe stays empty. Otherwise the source's bitmap passes through
     * RxUtils.nullableToMaybe, CropBitmapMapper and then SplitIntoPiecesMapper. That last mapper
     * also receives the source, so the Puzzle keeps it for the share, challenge and download
     * actions.
     */
    private fun Maybe<PuzzleSource>.handleBitmapSource() = flatMap { bitmapSource ->
        RxUtils.nullableToMaybe(bitmapSource.getBitmap())
            .map(CropBitmapMapper(this@PuzzleViewModel))
            .map(SplitIntoPiecesMapper(this@PuzzleViewModel, bitmapSource))
    }

    private fun trackEvent(event: Event) {
        analytics.trackEvent(event)
    }

    /**
     * Commands produced by intentToActions; the ones that carry a PuzzleSource take it from the
     * loaded puzzle.
     */
    sealed class Action {
        object InitializeAction : Action()
        data class Swap(val from: Int, val to: Int) : Action()
        data class Share(val bitmapSource: PuzzleSource) : Action()
        object OneMoreRandomAction : Action()
        data class OneMoreSelected(val itemId: Long) : Action()
        object HelpAction : Action()
        object CloseAction : Action()
        object ForceCloseAction : Action()
        data class Challenge(val bitmapSource: PuzzleSource) : Action()
        data class InitializeWithMediaSet(val key: String) : Action()
        object ShareAppAction : Action()
        data class DownloadPicture(val bitmapSource: PuzzleSource) : Action()
    }

    /**
     * Outputs of executeAction: reduce turns some into state, toEffect turns others into effects,
     * and Analytics results only drive tracking.
     */
    sealed class Result {
        data class NewPuzzle(val puzzle: Puzzle) : Result()
        data class NewChallengePuzzle(val puzzle: Puzzle) : Result()
        object ResetResult : Result()
        data class Swap(val from: Int, val to: Int) : Result()
        object HelpResult : Result()
        data class Share(val intent: Intent) : Result()
        object CloseResult : Result()
        object ShowCloseWarningResult : Result()
        data class GenericError(val throwable: Throwable) : Result()
        object PuzzleCreatedResult : Result()
        data class Challenge(val key: String) : Result()
        object ChallengeSharedResult : Result()
        object ChallengeAcceptedResult : Result()
        data class Analytics(val event: Event) : Result()
        object ShareAppResult : Result()
        data class DownloadPicture(val bitmapSource: PuzzleSource) : Result()
    }

    /**
     * One-off outputs for the screen, built from Results by toEffect.
     */
    sealed class Effect {
        object PuzzleCreatedEffect : Effect()
        object ChallengeAcceptedEffect : Effect()
        data class SendShareIntent(val intent: Intent) : Effect()
        object ShowCloseWarningEffect : Effect()
        object CloseEffect : Effect()
        data class GenericError(val throwable: Throwable) : Effect()
        object ShowOfflineErrorEffect : Effect()
        object ShowServiceErrorEffect : Effect()
        data class ShareChallenge(val key: String) : Effect()
        object ChallengeSharedEffect : Effect()
        object ShareAppEffect : Effect()
        data class DownloadPicture(val bitmapSource: PuzzleSource) : Effect()
    }

    // Accessors used by the mapper classes.
    internal fun getRowsCount(): Int {
        return rowsCount
    }

    internal fun getPieceSize(bitmap: Bitmap): MediaFolder {
        return computePieceSize(bitmap)
    }

    internal fun cropBitmap(bitmap: Bitmap): Bitmap {
        return cropToAspectRatio(bitmap)
    }

    internal fun getColumnsCount(): Int {
        return columnsCount
    }

}
