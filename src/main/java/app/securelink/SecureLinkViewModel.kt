/*
 * Drives a screen for sharing an item by secure link. User intents become actions, actions run
 * against the repository and yield results, and each result either updates an immutable view state
 * or becomes a one-off view event. intentToActions copies the current state's collaborative flag,
 * password and expiration date into Save and Share actions. So what gets saved is whatever earlier
 * SetPassword, SetExpirationDate and SetCollaborative results reduced into state. Server
 * capability checks, made again on each call, decide whether collaboration and permission data are
 * loaded and whether expiration is sent as an absolute date or as remaining time.
 */
package app.securelink

import app.viewmodel.MviViewModel
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.controller.UnknownSapiVersionException
import com.gallavio.util.fromVarargs
import app.collection.NamedItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

/**
 * The repository and capabilities are queried anew by each helper that needs them, so a capability
 * answer can differ between Initialize and a later Save or Share.
 */
class SecureLinkViewModel(
    private val secureLinkRepository: SecureLinkRepository,
    private val serverCaps: ServerCaps
) : MviViewModel<
    SecureLinkAction,
    SecureLinkViewState,
    SecureLinkViewModel.Action,
    SecureLinkViewModel.Result,
    SecureLinkViewModel.ViewEvent
>() {

    override fun defaultState(): SecureLinkViewState = SecureLinkViewState.empty

    // Each Set result overwrites one field. SetPassword also recomputes hasPassword, so
    // SetPassword("") gives hasPassword false even after SetHasPassword(true) was loaded. Results
    // with no field (GenericError, ShareLink, LinkSaved, Close) fall to else and leave the state
    // unchanged.
    override fun reduce(
        result: Result,
        currentViewState: SecureLinkViewState
    ): SecureLinkViewState =
        when (result) {
            // Initialize can emit StartLoading twice (at the start and again from initPermissions)
            // but EndLoading once, so isLoading is a flag, not a counter: a single EndLoading
            // clears it.
            Result.EndLoading ->
                currentViewState.copy(isLoading = false)
            Result.StartLoading ->
                currentViewState.copy(isLoading = true)
            is Result.SetHasCollaboration ->
                currentViewState.copy(hasCollaboration = result.enabled)
            is Result.SetCollaborative ->
                currentViewState.copy(collaborative = result.collaborative)
            is Result.SetMembers ->
                currentViewState.copy(members = result.members)
            is Result.SetHasPermissions ->
                currentViewState.copy(hasPermissions = result.enabled)
            is Result.SetExpirationDate ->
                currentViewState.copy(expirationDate = result.expirationDate)
            is Result.SetHasPassword ->
                currentViewState.copy(hasPassword = result.hasPassword)
            is Result.SetPassword ->
                currentViewState.copy(password = result.password, hasPassword = result.password.isNotEmpty())
            else -> currentViewState
        }

    // The wrapped throwable leaves state untouched, because reduce ignores GenericError, and
    // toEffect turns it into a GenericError view event.
    override fun createErrorResult(throwable: Throwable): Result =
        Result.GenericError(throwable)

    // Only results that need a one-time reaction map to an event. LinkSaved yields
    // ViewEvent.Nothing, and every state-only result returns null.
    override fun toEffect(result: Result): ViewEvent? =
        when (result) {
            is Result.GenericError -> ViewEvent.GenericError(result.throwable)
            is Result.ShareLink -> ViewEvent.ShareLink(result.link)
            is Result.LinkSaved -> ViewEvent.Nothing
            is Result.Close -> ViewEvent.Closed
            else -> null
        }

    // Dismiss becomes an expiration date of 0L and Close becomes an empty password, so both pass
    // through the same reduce path as an explicit edit. For Save and Share, only the id and
    // feature flag come from the intent; the rest is read from currentViewState.
    override fun intentToActions(
        intent: SecureLinkAction,
        currentViewState: SecureLinkViewState
    ): Observable<Action> =
        when (intent) {
            is SecureLinkAction.Initialize ->
                Observable.just(Action.Initialize(intent.id))
            is SecureLinkAction.SetCollaborative ->
                Observable.just(Action.SetCollaborative(intent.collaborative))
            is SecureLinkAction.Dismiss ->
                Observable.just(Action.SetExpirationDate(0L))
            is SecureLinkAction.Close ->
                Observable.just(Action.SetPassword(""))
            is SecureLinkAction.SetExpirationDate ->
                Observable.just(Action.SetExpirationDate(intent.expirationDate))
            is SecureLinkAction.SetPassword ->
                Observable.just(Action.SetPassword(intent.password))
            is SecureLinkAction.Save ->
                Observable.just(
                    Action.Save(
                        intent.id,
                        currentViewState.collaborative,
                        currentViewState.password,
                        currentViewState.expirationDate,
                        intent.secureLinksFeatureActive
                    )
                )
            is SecureLinkAction.Share ->
                Observable.just(
                    Action.Share(
                        intent.id,
                        currentViewState.collaborative,
                        currentViewState.password,
                        currentViewState.expirationDate,
                        intent.secureLinksFeatureActive
                    )
                )
            is SecureLinkAction.RemoveShare ->
                Observable.just(Action.RemoveShare(intent.id))
        }

    // For Initialize, merge runs both loads concurrently so their results interleave, and
    // concatWith emits EndLoading only after both complete. Save and Share write the collaborative
    // flag first and the settings second; if a completable fails, later steps are not subscribed.
    // In Share, an empty Maybe from saveAndGetLink ends the stream with neither ShareLink nor
    // Close.
    override fun executeAction(action: Action): Observable<Result> =
        when (action) {
            is Action.Initialize -> Observable.merge(listOf(loadCollaboration(action.id), initPermissions(action.id)))
                .startWithItem(Result.StartLoading)
                .concatWith(Observable.just(Result.EndLoading))
            is Action.Save -> saveCollaboration(action.id, action.collaborative).andThen(
                saveShareSettings(
                    action.id,
                    action.password,
                    action.expirationDate,
                    action.secureLinksFeatureActive
                )
            ).andThen(fromVarargs<Result>(Result.LinkSaved, Result.Close))
            is Action.Share -> saveCollaboration(action.id, action.collaborative).andThen(
                saveAndGetLink(
                    action.id,
                    action.password,
                    action.expirationDate,
                    action.secureLinksFeatureActive
                )
            ).flatMapObservable { fromVarargs<Result>(Result.ShareLink(it), Result.Close) }
            is Action.SetCollaborative -> Observable.just(Result.SetCollaborative(action.collaborative))
            is Action.SetExpirationDate -> Observable.just(Result.SetExpirationDate(action.expirationDate))
            is Action.SetPassword -> Observable.just(Result.SetPassword(action.password))
            is Action.RemoveShare -> removeShare(action.id).andThen(Observable.just(Result.Close))
        } as Observable<Result>

    // With secure links enabled, SetHasCollaboration(true) comes first, then the shared flag and
    // member list in whatever order they arrive. Otherwise only SetHasCollaboration(false) is
    // emitted and nothing is read.
    private fun loadCollaboration(id: ItemId): Observable<Result> =
        if (secureLinkRepository.isSecureLinksEnabled()) {
            secureLinkRepository.isShared(id)
                .flatMapObservable { Observable.just<Result>(Result.SetCollaborative(it)) }
                .mergeWith(secureLinkRepository.getMembers(id).map { Result.SetMembers(it) })
                .startWithItem(Result.SetHasCollaboration(true))
        } else Observable.just(Result.SetHasCollaboration(false))

    // The fetched permissions are preceded by SetHasPermissions(true) and a further StartLoading.
    // Without SAPI support only SetHasPermissions(false) is emitted.
    private fun initPermissions(id: ItemId): Observable<Result> =
        if (secureLinkRepository.isSapiVersionSupported()) {
            secureLinkRepository.getPermissions(id)
                .flatMapObservable {
                    // An absolute expirationDate is preferred; otherwise expiresMillis is treated
                    // as remaining time. Example: expiresMillis 3_600_000 read at clock 1_000_000
                    // gives 4_600_000. If both are null, the state's date becomes null.
                    fromVarargs<Result>(
                        Result.SetHasPassword(it.hasPassword),
                        Result.SetExpirationDate(it.expirationDate ?: it.expiresMillis?.toAbsoluteTime())
                    )
                }
                .startWith(fromVarargs<Result>(Result.SetHasPermissions(true), Result.StartLoading))
        } else Observable.just(Result.SetHasPermissions(false))

    private fun Long.toAbsoluteTime() = System.currentTimeMillis() + this

    // Inverse of toAbsoluteTime: a date of 4_600_000 at clock 1_000_000 gives 3_600_000, and a
    // date already past gives a negative value.
    private fun Long.toRelativeTime() = this - System.currentTimeMillis()

    // Only UnknownSapiVersionException is caught and reported as false. Any other exception from
    // isSupported propagates to the caller.
    private fun isExpirationDateSupported(): Boolean {
        var expirationDateSupported = false
        try {
            expirationDateSupported = serverCaps.isSupported(ServerCaps.Feature.EXPIRATION_DATE_FOR_SECURE_LINKS)
        } catch (e: UnknownSapiVersionException) {
            // use the default value
        }
        return expirationDateSupported
    }

    // With date support, the expiration goes in the fourth argument; otherwise it is converted to
    // remaining time and goes in the third. The unused slot is null, and a null expirationDate
    // stays null in either branch.
    private fun saveAndGetLink(
        id: ItemId,
        password: String?,
        expirationDate: Long?,
        secureLinksFeatureActive: Boolean
    ): Maybe<String> =
        if (secureLinkRepository.isSapiVersionSupported() && secureLinksFeatureActive) {
            when {
                isExpirationDateSupported() ->
                    secureLinkRepository.createSecureLink(id, password, null, expirationDate)
                else ->
                    secureLinkRepository.createSecureLink(id, password, expirationDate?.toRelativeTime(), null)
            }
        } else {
            // Without SAPI support or the feature flag, no link is created, and the Maybe from
            // getPassword2 supplies the string that is shared.
            secureLinkRepository.getPassword2(id)
        }

    private fun removeShare(id: ItemId): Completable =
        secureLinkRepository.removeShare(id)

    // When secure links are off this completes at once, so Save and Share still proceed to their
    // next step.
    private fun saveCollaboration(id: ItemId, collaborative: Boolean): Completable =
        if (secureLinkRepository.isSecureLinksEnabled()) {
            secureLinkRepository.setCollaborative(id, collaborative)
        } else Completable.complete()

    // Chooses the date argument the same way saveAndGetLink does, but only sets permissions and
    // yields no link. Without SAPI support or the feature flag it sends nothing and completes.
    private fun saveShareSettings(
        id: ItemId,
        password: String?,
        expirationDate: Long?,
        secureLinksFeatureActive: Boolean
    ): Completable =
        if (secureLinkRepository.isSapiVersionSupported() && secureLinksFeatureActive) {
            // Without expiration date support the remaining time is sent instead of the date
            when {
                isExpirationDateSupported() ->
                    secureLinkRepository.setPermissions(id, password, null, expirationDate)
                else ->
                    secureLinkRepository.setPermissions(id, password, expirationDate?.toRelativeTime(), null)
            }
        } else Completable.complete()

    @Suppress("SealedClassTopLevel")
    sealed class Action {
        data class Initialize(val id: ItemId) : Action()
        // Save and Share carry the same snapshot of view state and differ only in executeAction,
        // where Share also obtains a link string to emit.
        data class Save(
            val id: ItemId,
            val collaborative: Boolean,
            val password: String?,
            val expirationDate: Long?,
            val secureLinksFeatureActive: Boolean
        ) : Action()
        data class Share(
            val id: ItemId,
            val collaborative: Boolean,
            val password: String?,
            val expirationDate: Long?,
            val secureLinksFeatureActive: Boolean
        ) : Action()
        data class SetCollaborative(val collaborative: Boolean) : Action()
        // Non-null here because every intent supplies a value, including the 0L produced for
        // Dismiss.
        data class SetExpirationDate(val expirationDate: Long) : Action()
        data class SetPassword(val password: String) : Action()
        data class RemoveShare(val id: ItemId) : Action()
    }

    @Suppress("SealedClassTopLevel")
    sealed class Result {
        object EndLoading : Result()
        object StartLoading : Result()
        data class GenericError(val throwable: Throwable) : Result()
        data class ShareLink(val link: String) : Result()
        object Close : Result()
        object LinkSaved : Result()
        data class SetHasCollaboration(val enabled: Boolean) : Result()
        data class SetCollaborative(val collaborative: Boolean) : Result()
        data class SetMembers(val members: List<NamedItem>) : Result()
        data class SetHasPermissions(val enabled: Boolean) : Result()
        /**
         * Nullable because initPermissions may find neither expirationDate nor expiresMillis.
         */
        data class SetExpirationDate(val expirationDate: Long?) : Result()
        data class SetHasPassword(val hasPassword: Boolean) : Result()
        data class SetPassword(val password: String) : Result()
    }

    @Suppress("SealedClassTopLevel")
    sealed class ViewEvent {
        /**
         * Emitted for LinkSaved; Close follows it and is delivered separately as Closed.
         */
        object Nothing : ViewEvent()
        data class GenericError(val throwable: Throwable) : ViewEvent()
        data class ShareLink(val link: String) : ViewEvent()
        object Closed : ViewEvent()
    }
}
