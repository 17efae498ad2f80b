/*
 * Turns an import intent into one-off feedback for the screen. An Import intent becomes an Import
 * action; executeAction runs LocalItemHandler.importUris, splits its list into single results,
 * maps twins, unsupported items and errors to ImportResult and drops the rest, then distinct
 * removes repeats. toEffect turns each result into a ViewState effect, while reduce leaves
 * ImportViewState unchanged.
 */
package importer

import android.net.Uri
import com.gallavio.storage.LocalItemHandler
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import app.viewmodel.MviViewModel

class ImportViewModel(
    private val localItemHandler: LocalItemHandler
) : MviViewModel<ImportIntent, ImportViewState, ImportViewModel.ImportAction,
    ImportViewModel.ImportResult, ImportViewModel.ViewState>() {

    /**
     * Starts from the shared empty instance.
     */
    override fun defaultState(): ImportViewState {
        return ImportViewState.empty
    }

    sealed class ViewState {
        object TwinsFoundState : ViewState()
        object UnsupportedState : ViewState()
        data class ErrorState(val throwable: Throwable) : ViewState() {
            override fun toString(): String = "GenericError(throwable=$throwable)"
        }
    }

    sealed class ImportAction {
        data class Import(val uris: List<Uri>) : ImportAction()
    }

    sealed class ImportResult {
        object TwinsFoundResult : ImportResult()
        object UnsupportedResult : ImportResult()
        /**
         * Data-class equality compares throwable, which Throwable checks by identity, so distinct
         * keeps separate errors apart.
         */
        data class ErrorResult(val throwable: Throwable) : ImportResult() {
            override fun toString(): String = "GenericError(throwable=$throwable)"
        }
    }

    /**
     * Lets MviViewModel wrap a throwable as an ErrorResult.
     */
    override fun createErrorResult(throwable: Throwable): ImportResult.ErrorResult {
        return ImportResult.ErrorResult(throwable)
    }

    /**
     * Always one action per intent; the current state is not consulted.
     */
    override fun intentToActions(
        intent: ImportIntent, currentViewState: ImportViewState
    ): Observable<ImportAction> =
        when (intent) {
            is ImportIntent.Import -> Observable.just(ImportAction.Import(intent.uris))
        }

    /**
     * Example: results [TwinDetected, TwinDetected, NotSupported, GenericError(e)] emit
     * TwinsFoundResult, UnsupportedResult and ErrorResult(e), since distinct drops the second
     * twin.
     */
    override fun executeAction(action: ImportAction): Observable<ImportResult> =
        when (action) {
            is ImportAction.Import -> localItemHandler.importUris(action.uris, LocalItemHandler.OperationType.Manual)
                .flatMapObservable(ResultFlattener)
                .flatMapMaybe(ItemResultMapper)
                .distinct()
        }

    private object ItemResultMapper :
        Function<LocalItemHandler.ImportResult, MaybeSource<out ImportResult>> {
        /**
         * Any other LocalItemHandler result falls to else and emits nothing.
         */
        private fun mapItem(result: LocalItemHandler.ImportResult): Maybe<ImportResult> =
            when (result) {
                is LocalItemHandler.ImportResult.TwinDetected -> Maybe.just(ImportResult.TwinsFoundResult)
                is LocalItemHandler.ImportResult.NotSupported -> Maybe.just(ImportResult.UnsupportedResult)
                is LocalItemHandler.ImportResult.GenericError -> Maybe.just(
                    ImportResult.ErrorResult(
                        result.throwable
                    )
                )
                else -> Maybe.empty()
            }

        override fun apply(result: LocalItemHandler.ImportResult): Maybe<ImportResult> {
            return mapItem(result)
        }
    }

    private object ResultFlattener :
        Function<List<LocalItemHandler.ImportResult>, ObservableSource<out LocalItemHandler.ImportResult>> {
        /**
         * An empty list completes without items, so no result or effect appears.
         */
        override fun apply(results: List<LocalItemHandler.ImportResult>) =
            Observable.fromIterable(results)
    }

    /**
     * Exhaustive over the three results, each mapped to its matching effect.
     */
    override fun toEffect(result: ImportResult): ViewState {
        return when (result) {
            is ImportResult.TwinsFoundResult -> ViewState.TwinsFoundState
            is ImportResult.UnsupportedResult -> ViewState.UnsupportedState
            is ImportResult.ErrorResult -> ViewState.ErrorState(result.throwable)
        }
    }

    /**
     * Returns the current state unchanged for every result.
     */
    override fun reduce(result: ImportResult, currentViewState: ImportViewState) =
        currentViewState
}
