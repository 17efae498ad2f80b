package app.viewmodel

import androidx.lifecycle.ViewModel
import com.gallavio.client.controller.UnknownSapiVersionException
import com.gallavio.util.disposeQuietly
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Actions are the direct translation of [Intent], the user actions that have a meaning for the business logic
 * such as "LOAD PROFILE", "DELETE STORY" etc
 */

abstract class MviViewModel<I : Any, S : Any, A : Any, R : Any, E : Any> : ViewModel() {


    /**
     * Seeded with defaultState() so subscribers and getCurrentState() get a state before any
     * intent arrives. defaultState() runs during base-class construction, so it must not read
     * subclass properties.
     */
    private val stateRelay = BehaviorRelay.createDefault(defaultState())

    private val effectRelay: PublishRelay<E> = PublishRelay.create()

    private val intentRelay: PublishRelay<I> = PublishRelay.create()

    private var intentDisposable: Disposable? = null

    private var initialized: Boolean = false

    override fun onCleared() {
        super.onCleared()
        stateDisposable.disposeQuietly()
        intentDisposable.disposeQuietly()
    }

    /**
     * This must stay below the three relays: property initializers run in order, and this chain
     * reads them. concatMap processes intents and actions one at a time and in order, so each
     * intent sees the state left by the previous one. Errors from executeAction become results per
     * action and the stream goes on. Any other error emits one error result and then ends the
     * chain, so later intents are no longer processed.
     */
    private val stateDisposable = intentRelay
        .concatMap { intent -> intentToActions(intent, stateRelay.value ?: defaultState()) }
        .concatMap { action -> executeAction(action).onErrorReturn { mapErrorToResult(action, it) } }
        .onErrorReturn { throwable ->  createErrorResult(throwable) }
        .doOnNext {  toEffect(it)?.let { effectRelay.accept(it) } }
        .compose(reducerTransformer())
        .subscribe(stateRelay)

    /**
     * This method is used to translate [Intent.ProcessIntent.intent] into [Action]
     * - For every intent there is one or more actions
     */
    protected abstract fun intentToActions(intent: I, currentViewState: S): Observable<A>

    /**
     * This method executes the actions produced by [intentToActions]
     * - every action maps to one or more [Result]
     * - if it fails, [mapErrorToResult] is used to produce the [Result]
     *
     * If data is fetched from multiple sources [Observable.merge] can be used to merge multiple flows
     */
    @Throws(UnknownSapiVersionException::class)
    protected abstract fun executeAction(action: A) : Observable<R>

    /**
     * This method is used to map [Result] to the new representation of the [ViewState]
     */
    protected abstract fun reduce(result: R, currentViewState: S): S

    /**
     * Once [Result] is produced, and before the state is reduced, this method is called.
     * It can be used as an intermediary step to get [Effect.SingleShotEffect] out of a [Result], such
     * as for example show a "Toast" when something goes wrong
     */
    open fun toEffect(result: R): E? = null

    open fun mapErrorToResult(action: A, throwable: Throwable) : R = createErrorResult(throwable)

    protected abstract fun createErrorResult(throwable: Throwable) : R

    protected abstract fun defaultState() : S

    fun getStates(): Observable<S> = stateRelay

    /**
     * PublishRelay keeps nothing, so effects emitted while no one is subscribed are lost.
     */
    fun getEffects(): Observable<E> = effectRelay

    fun getCurrentState(): S? = stateRelay.value
    /**
     * Subscribes to [intents]; [init] is invoked only on the first call
     */
    open fun processIntents(intents: Observable<I>, init: (() -> Unit)? = null) {
        // Dropping the previous subscription keeps intents from being delivered twice when the
        // view subscribes again.
        intentDisposable?.disposeQuietly()
        intentDisposable = intents.subscribe(intentRelay)
        // init runs at most once per ViewModel, even though processIntents may be called again.
        if(!initialized) {
            init?.let { it() }
            initialized = true
        }
    }

    /**
     * Folds the [results] into states, starting from [defaultState]
     */
    private fun reduceIntents(results: Observable<R>): Observable<S> {
        // scan emits the seed first, so every new subscription starts with a fresh defaultState()
        // before folding results.
        return results
            .scan(defaultState()) { previous, result -> reduce(result, previous) }
    }

    /**
     * [reduceIntents] has to be connected explicitly to the [source] using this operator
     */
    open fun reducerTransformer() : ObservableTransformer<R, S> {
        return ObservableTransformer { source: Observable<R> -> reduceIntents(source) }
    }
}
