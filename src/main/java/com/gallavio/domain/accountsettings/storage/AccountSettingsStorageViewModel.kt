/*
 * Runs the account storage settings screen as an MVI view model: `intentToActions` maps each
 * `SubscriptionAction` intent to one or more actions, `executeAction` turns each action into a
 * stream of results, and every result goes to both `reduce` (for view state) and `toEffect` (for
 * one-shot effects). The view state shows quota usage, trash usage, subscription plans and
 * messages. Loading, cancelling a subscription and emptying the trash run on the io scheduler. The
 * shared `LruCache` holds the most recent remote `DataAvailable` under a single key. A normal load
 * shows that cached value before the fresh data arrives, and a failed cancellation falls back to
 * it.
 */
package com.gallavio.domain.accountsettings.storage

import app.account.AccountQuotaHandler
import app.account.SubscriptionHandler
import app.account.SubscriptionState as SubscriptionInfo
import analytics.Analytics2
import android.util.LruCache
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.ShareAppFeature
import com.gallavio.client.controller.SubscriptionFeatures
import com.gallavio.client.customization.Customization
import com.gallavio.subscription.model.Plan
import com.gallavio.util.DateUtil
import com.gallavio.util.ItemDescriptions
import com.gallavio.util.StringUtil
import com.gallavio.util.fromVarargs
import com.gallavio.util.orNull
import id.TrashManager
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Calendar
import app.localization.MessageResolver
import math.MathUtils
import java.util.Optional
import app.viewmodel.MviViewModel

/**
 * `subscriptionCustomization` decides three things: whether the terminate button is visible,
 * whether cancelling opens a URL or cancels directly, and whether the confirmation dialog shows a
 * continue button.
 */
class AccountSettingsStorageViewModel(
    private val accountQuotaHandler: AccountQuotaHandler,
    private val subscriptionHandler: SubscriptionHandler,
    private val subscriptionHelper: SubscriptionFeatures,
    private val trashManager: TrashManager,
    private val localization: MessageResolver,
    private var cache: LruCache<String, Any>,
    private val analytics: Analytics2,
    private val customization: Customization,
    private val subscriptionCustomization: ShareAppFeature
) : MviViewModel<SubscriptionAction, AccountSettingsStorageViewState, AccountSettingsStorageAction, AccountSettingsStorageResult, SubscriptionEffect>() {

    /**
     * The screen starts empty and in the loading state until the first `DataAvailable` result is
     * reduced.
     */
    override fun defaultState(): AccountSettingsStorageViewState = AccountSettingsStorageViewState.empty().asLoading()

    /**
     * Builds the whole view state again from one `DataAvailable`, so nothing from the previous
     * view state is kept.
     */
    private fun toViewState(state: AccountSettingsStorageResult.DataAvailable): AccountSettingsStorageViewState {
        // An unlimited quota shows the localized "unlimited" text instead of a formatted size, and
        // the progress bar is hidden for it.
        val subscriptionTotalAvailable =
                if (state.accountQuota.isUnlimited) localization.getString("account_settings_storage_unlimited") else ItemDescriptions.formatSize(
                        state.accountQuota.quota)
        // A null current subscription gives an empty plan name, which leaves `activePlan` empty.
        val currentPlanName = Optional.ofNullable(state.currentSubscription).map { it.planName }
        val activePlan = retrievePlanForSubscription(currentPlanName, state.plans)
        // For example, 250 used of a 1000 quota gives 25.
        val subscriptionPercentage = usagePercent(state.accountQuota.used, state.accountQuota.quota)
        val isPercentageShown = !state.accountQuota.isUnlimited
        val subscriptionUsed = state.accountQuota.used.usedSizeText()
        val subscriptionTrashUsed = state.accountQuota.softdeleted.trashSizeText()
        val activeSubscription = retrieveActiveSubscriptionView(activePlan, state.currentSubscription)
        // Looks for a previous migrated plan in the subscription history to show beside the active
        // one.
        val inactiveSubscription = retrieveInactiveSubscriptionView(state.plans, state.currentSubscription, state.subscriptionHistory)
        val activeSubscriptionTermination = buildTerminationMessage(state.currentSubscription)
        // The info message depends only on customization, not on the loaded data.
        val infoMessage = buildInfoMessage()

        return AccountSettingsStorageViewState(
                loading = false,
                subscriptionSize = subscriptionTotalAvailable,
                subscriptionPercentage = subscriptionPercentage,
                progressVisible = isPercentageShown,
                subscriptionSizeUsed = subscriptionUsed,
                subscriptionTrashUsed = subscriptionTrashUsed,
                upgradeVisible = state.upgradeVisible,
                terminateVisible = state.terminateVisible,
                activeSubscription = activeSubscription,
                unactiveSubscription = inactiveSubscription,
                terminateStatusMessage = activeSubscriptionTermination,
                infoUpgradeMessage = infoMessage,
        )
    }

    ///////////////////////////////////////////////////////////////////////////
    // LOAD DATA
    ///////////////////////////////////////////////////////////////////////////

    private fun loadData(update: Boolean): Observable<AccountSettingsStorageResult> =
            if (update) loadDataFromRemote()
            else Observable.concat(loadCachedResult().toObservable(), loadDataFromRemote()).startWithItem(AccountSettingsStorageResult.Loading)

    /**
     * `fromCallable` completes empty when nothing is cached or when the cached value is not a
     * `DataAvailable`, so callers concatenating it get no item in that case.
     */
    private fun loadCachedResult(): Maybe<AccountSettingsStorageResult> =
        Maybe.fromCallable<AccountSettingsStorageResult> { cache[STORAGE_RESULT_KEY] as? AccountSettingsStorageResult.DataAvailable }

    /**
     * Runs once per quota emission and reads the subscription handler synchronously each time, so
     * the plans and history stay in step with the latest quota. Each `DataAvailable` is cached as
     * it passes.
     */
    private fun loadDataFromRemote(): Observable<AccountSettingsStorageResult> =
        accountQuotaHandler.observeQuota().toObservable().map<AccountSettingsStorageResult> {
            val currentSubscription = Optional.ofNullable(subscriptionHandler.currentSubscription).orNull()
            if (currentSubscription == null) {
                // With no current subscription yet, this emits `Loading`, which keeps the screen
                // in its loading state instead of building a view without a subscription.
                return@map AccountSettingsStorageResult.Loading
            }

            val isUpgradeVisible = subscriptionHelper.isUpgradeEnabled()
            // Terminate is offered only when the customization allows it and the subscription is
            // not already canceled.
            val isTerminateVisible = subscriptionCustomization.isShareAppVisible && !currentSubscription.matchesStatus(STATUS_CANCELED)
            // A null plan list becomes empty, which makes every plan lookup in `toViewState`
            // return empty.
            val plans = subscriptionHandler.getAvailablePlans(false) ?: emptyList()
            val subscriptionHistory = subscriptionHandler.subscriptionHistory
            AccountSettingsStorageResult.DataAvailable(it, plans, currentSubscription, subscriptionHistory, isUpgradeVisible, isTerminateVisible)
        }.doOnNext(::storeToCache)

    /**
     * Only `DataAvailable` is cached, so `Loading` or error results never replace the last good
     * data.
     */
    private fun storeToCache(result: AccountSettingsStorageResult) {
        if (result is AccountSettingsStorageResult.DataAvailable) {
            cache.put(STORAGE_RESULT_KEY, result)
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // START CANCEL SUBSCRIPTION
    ///////////////////////////////////////////////////////////////////////////

    private fun startCancelSubscription(): Observable<AccountSettingsStorageResult> =
        getCurrentPlanOptional().flatMapObservable {
            Observable.just<AccountSettingsStorageResult>(AccountSettingsStorageResult.StartCancelSubscription(it))
        }

    /**
     * Looks the plan up by name without the price/period filter used in
     * `retrievePlanForSubscription`. A name with no matching plan maps to null, which
     * `Optional.map` turns into an empty Optional.
     */
    private fun getCurrentPlanOptional(): Single<Optional<Plan>> =
        Single.fromCallable {
            val availablePlans = subscriptionHandler.getAvailablePlans(false)
            val currentPlanName = Optional.ofNullable(subscriptionHandler.currentSubscription).map { it.planName }
            currentPlanName.map { name -> availablePlans.firstOrNull { it.name == name } }
        }

    private fun toEvent(result: AccountSettingsStorageResult.StartCancelSubscription): SubscriptionEffect.CancelSubscriptionConfirmation {
        // The cancellation counts as immediate when the plan's period is "forever" or when no plan
        // was found. For example, a "monthly" plan gets the standard message, and an unknown plan
        // gets the immediate-termination message.
        val immediateCancellation = result.plan.map { it.period == FOREVER_PERIOD }.orElse(true)
        var message = localization.getString("terminate_service_dialog_message")
        if (immediateCancellation) {
            message = localization.getString("terminate_service_dialog_message_immediate_termination")
        }
        // The continue button is shown only when the share-app customization is trackable.
        val showContinueButton = subscriptionCustomization.isShareAppTrackable
        return SubscriptionEffect.CancelSubscriptionConfirmation(message, showContinueButton)
    }

    ///////////////////////////////////////////////////////////////////////////
    // CANCEL SUBSCRIPTION
    ///////////////////////////////////////////////////////////////////////////

    private fun cancelSubscription(): Observable<AccountSettingsStorageResult> {
        // The cancel call blocks inside the callable. It emits `SubscriptionCancelled` only if the
        // call returns without throwing.
        val task = Single.fromCallable<AccountSettingsStorageResult> {
            subscriptionHandler.cancelSubscription()
            AccountSettingsStorageResult.SubscriptionCancelled
        }

        // Emits `Loading`, then `SubscriptionCancelled`, then fresh remote data. An error from
        // either the cancel or the reload emits `Error` and then the cached result, if there is
        // one.
        return Observable.concat(task.toObservable(), loadDataFromRemote())
            .startWithItem(AccountSettingsStorageResult.Loading)
            .onErrorResumeNext { throwable: Throwable ->
                Observable.concat(Observable.just(AccountSettingsStorageResult.Error(throwable)), loadCachedResult().toObservable())
            }
    }

    ///////////////////////////////////////////////////////////////////////////
    // EMPTY TRASH
    ///////////////////////////////////////////////////////////////////////////

    private fun emptyTrashConfirmation(): Observable<AccountSettingsStorageResult> =
        Observable.just(AccountSettingsStorageResult.EmptyTrashConfirmation)

    /**
     * Never errors: a failed `emptyTrash` becomes `false`. Success maps to `Idle`, which zeroes
     * the trash text and emits `Cancelled`. Failure maps to `Empty`, which emits `Confirmed`.
     */
    private fun confirmEmptyTrash(): Single<AccountSettingsStorageResult> {
        return trashManager.emptyTrash().toSingleDefault(true).onErrorReturnItem(false).map {
            when {
                it -> AccountSettingsStorageResult.Idle
                else -> AccountSettingsStorageResult.Empty
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // AUXILIARY METHODS
    ///////////////////////////////////////////////////////////////////////////

    private fun buildInfoMessage(): Optional<String> {
        // The literal `${UPGRADE_URL}` placeholder in the localized text is replaced with the
        // configured URL. When the feature is off, the result is empty.
        if (customization.isInfoUpgradeEnabled) {
            val infoMessage = localization.getString("account_settings_info_text")
            val upgradeUrl = customization.infoUpgradeUrl
            return Optional.of(infoMessage.replace("\${UPGRADE_URL}", upgradeUrl))
        }
        return Optional.empty()
    }

    private fun buildTerminationMessage(currentSubscription: SubscriptionInfo?): Optional<String> {
        // The message appears only for a canceled subscription. The whole days from `deleteDate`
        // to now pick the plural form and count.
        if (currentSubscription != null && currentSubscription.matchesStatus(STATUS_CANCELED)) {
            val days = DateUtil.daysSince(currentSubscription.deleteDate, Calendar.getInstance().timeInMillis)
            return Optional.of(localization.getQuantityString("terminate_service_plan_has_been_canceled", days.toInt()))
        }
        return Optional.empty()
    }

    /**
     * Parses the renewal date, adds `remainingTime` to its epoch milliseconds (0 when absent), and
     * puts the formatted value into the `${DATE}` placeholder. For example, a renewal at time T
     * with 5000 remaining gives T+5000. A missing renewal gives an empty result.
     */
    private fun computeExpirationDate(nextRenewal: Optional<String>, remainingTime: Optional<Long>): Optional<String> =
        nextRenewal.map { renewal ->
            val activeCal: Calendar = DateUtil.parseDate(renewal)
            val timeLong = activeCal.time.time + remainingTime.orElse(0L)
            val expires = localization.formatNumber(timeLong)
            StringUtil.replaceAllOccurrences(localization.getString("subscription_expires_on"), "\${DATE}", expires)
        }

    /**
     * The active view is flagged `true`, and its expiry is the plain next renewal date with no
     * extra time.
     */
    private fun retrieveActiveSubscriptionView(activePlan: Optional<Plan>, activeSubscription: SubscriptionInfo): Optional<AccountSettingsStorageViewState.SubscriptionViewState> =
        activePlan.map {
            val name = it.displayname
            val availabilityMessage = computeExpirationDate(Optional.ofNullable(activeSubscription.nextRenewal), Optional.empty())
            AccountSettingsStorageViewState.SubscriptionViewState(true, name, availabilityMessage)
        }

    private fun retrieveInactiveSubscriptionView(
            plans: List<Plan>,
            activeSubscription: SubscriptionInfo,
            history: List<SubscriptionInfo>
    ): Optional<AccountSettingsStorageViewState.SubscriptionViewState> {
        // the previous plan is not shown once the active subscription is cancelled and has a delete date
        if (!activeSubscription.matchesStatus(STATUS_CANCELED) || activeSubscription.deleteDate == null) {
            // Takes the first history entry that is migrated and has time left. `blockingGet`
            // returns null when none matches.
            val prevSubscription = Observable.fromIterable(history)
                    .filter { it.matchesStatus(STATUS_MIGRATED) }
                    .filter { it.remainingTime.orElse(0L) > 0L }
                    .firstElement().blockingGet()
            // A null previous subscription gives an empty plan name, and so an empty view.
            val prevPlan = retrievePlanForSubscription(Optional.ofNullable(prevSubscription).map { s -> s?.planName }, plans)
            return prevPlan.map {
                val migratedName = it.displayname
                // The previous plan's expiry is the active subscription's next renewal plus the
                // migrated subscription's remaining time. The filters above ensure that time is
                // present and positive.
                val migratedAvailabilityMessage = computeExpirationDate(Optional.ofNullable(activeSubscription.nextRenewal), Optional.ofNullable(prevSubscription?.remainingTime?.get()))
                AccountSettingsStorageViewState.SubscriptionViewState(false, migratedName, migratedAvailabilityMessage)
            }
        }
        return Optional.empty()

    }

    /**
     * Skips plans that are both free and "forever". For example, a plan with price 0.0 and period
     * "forever" never matches, while price 0.0 "monthly" does. No match gives an empty Optional.
     */
    private fun retrievePlanForSubscription(currentPlanName: Optional<String>, plans: List<Plan>): Optional<Plan> =
        currentPlanName.map { name -> plans.firstOrNull { it.name == name && (it.price != 0.0 || FOREVER_PERIOD != it.period) } }

    private fun Long.usedSizeText(): String = buildStorageMessage(localization, USED_STORAGE_KEY, this)

    private fun Long.trashSizeText(): String = buildStorageMessage(localization, TRASH_STORAGE_KEY, this)

    /**
     * Replaces the literal `${N}` placeholder in the localized text with the formatted byte size.
     */
    private fun buildStorageMessage(localization: MessageResolver, key: String, size: Long): String {
        val message = localization.getString(key)
        val formattedSize = ItemDescriptions.formatSize(size)
        return message.replace("\${N}", formattedSize)
    }

    /**
     * A null quota gives 0. Otherwise the ratio is rounded to the nearest whole percent, so 333
     * used of 1000 gives 33.
     */
    private fun usagePercent(usedQuota: Long, availableQuota: Long?): Int =
        if (availableQuota != null) MathUtils.round((usedQuota.toDouble() / availableQuota.toDouble() * 100).toFloat()) else 0

    private fun trackEvent(event: Event) {
        analytics.track(event)
    }

    /**
     * The status strings are compared through `matchesStatus`, and the period string is compared
     * against `Plan.period`.
     */
    companion object {
        private const val TRASH_STORAGE_KEY = "account_settings_storage_trash"
        private const val USED_STORAGE_KEY = "account_settings_storage_used"
        private const val FOREVER_PERIOD = "forever"
        private const val STATUS_CANCELED = "canceled"
        private const val STATUS_MIGRATED = "migrated"

        /**
         * The single cache key shared by `storeToCache` and `loadCachedResult`.
         */
        private const val STORAGE_RESULT_KEY = "AccountSettingsStorageResult.DataAvailable_LAST_REMOTE_STATE"
    }

    /**
     * `LoadData` emits `Loading`, then any cached data, then the remote stream. `UpdateData` skips
     * both and emits only remote data. `Initial` performs the cancellation, `Loading` empties the
     * trash, and `Refreshing` only asks for the cancellation URL to be shown.
     */
    override fun executeAction(action: AccountSettingsStorageAction): Observable<AccountSettingsStorageResult> = when (action) {
        // LOAD ACTIONS
        is AccountSettingsStorageAction.LoadData -> loadData(false).subscribeOn(Schedulers.io())
        is AccountSettingsStorageAction.UpdateData -> loadData(true).subscribeOn(Schedulers.io())

        // SUBSCRIPTION ACTIONS
        is AccountSettingsStorageAction.ShowSubscriptions -> Observable.just<AccountSettingsStorageResult>(AccountSettingsStorageResult.Reset)
                .concatWith(Observable.just(AccountSettingsStorageResult.Analytics(Event.SUBSCRIPTION_UPGRADE_PROFILE_PAGE)))
        is AccountSettingsStorageAction.StartCancelCurrentSubscription -> startCancelSubscription().subscribeOn(Schedulers.io())
        is AccountSettingsStorageAction.Initial -> cancelSubscription().subscribeOn(Schedulers.io())

        // TRASH ACTIONS
        is AccountSettingsStorageAction.StartEmptyTrash -> emptyTrashConfirmation()
        is AccountSettingsStorageAction.Loading -> confirmEmptyTrash().toObservable().subscribeOn(Schedulers.io())

        // CANCEL SUBSCRIPTION URL
        is AccountSettingsStorageAction.Refreshing -> Observable.just(AccountSettingsStorageResult.Closed)
    }

    /**
     * Only four results change or touch the state. `Idle` resets the trash text to a zero size
     * after a successful empty. `Analytics` records the event and leaves the state unchanged.
     */
    override fun reduce(result: AccountSettingsStorageResult, currentViewState: AccountSettingsStorageViewState): AccountSettingsStorageViewState = when (result) {
        is AccountSettingsStorageResult.Loading -> currentViewState.asLoading()
        is AccountSettingsStorageResult.DataAvailable -> toViewState(result)
        is AccountSettingsStorageResult.Idle -> currentViewState.copy(subscriptionTrashUsed = 0L.trashSizeText())
        is AccountSettingsStorageResult.Analytics -> {
            trackEvent(result.event)
            currentViewState
        }
        else -> currentViewState
    }

    /**
     * `Start` sends users to the share-app URL when the customization is shareable and cancels
     * directly otherwise. `Stop` yields `Loading` (the trash-emptying action) and `UpdateData`, so
     * a remote reload follows the empty.
     */
    override fun intentToActions(intent: SubscriptionAction, currentViewState: AccountSettingsStorageViewState): Observable<AccountSettingsStorageAction> = when (intent) {
        // LOAD ACTIONS
        is SubscriptionAction.Retry -> Observable.just(AccountSettingsStorageAction.LoadData)
        is SubscriptionAction.Refresh -> Observable.just(AccountSettingsStorageAction.UpdateData)

        // SUBSCRIPTION ACTIONS
        is SubscriptionAction.Dismiss -> Observable.just(AccountSettingsStorageAction.ShowSubscriptions)
        is SubscriptionAction.Upgrade -> Observable.just(AccountSettingsStorageAction.StartCancelCurrentSubscription)
        is SubscriptionAction.Start -> if (subscriptionCustomization.isShareAppShareable) Observable.just(AccountSettingsStorageAction.Refreshing) else Observable.just(AccountSettingsStorageAction.Initial)

        // TRASH ACTIONS
        is SubscriptionAction.Terminate -> Observable.just(AccountSettingsStorageAction.StartEmptyTrash)
        is SubscriptionAction.Stop -> fromVarargs(AccountSettingsStorageAction.Loading, AccountSettingsStorageAction.UpdateData)
    }

    /**
     * Errors that reach the base class become `Error` results, which `toEffect` turns into an
     * `Error` effect.
     */
    override fun createErrorResult(throwable: Throwable): AccountSettingsStorageResult = AccountSettingsStorageResult.Error(throwable)

    /**
     * Maps results to one-shot effects. Results that only affect state, such as `Loading`,
     * `DataAvailable` and `Analytics`, return null, so they produce no effect.
     */
    override fun toEffect(result: AccountSettingsStorageResult): SubscriptionEffect? = when (result) {
        is AccountSettingsStorageResult.Reset -> SubscriptionEffect.Opened
        is AccountSettingsStorageResult.StartCancelSubscription -> toEvent(result)
        is AccountSettingsStorageResult.Closed -> SubscriptionEffect.ShowCancelSubscriptionUrl(subscriptionCustomization.shareAppUrl)
        is AccountSettingsStorageResult.SubscriptionCancelled -> SubscriptionEffect.Closed
        is AccountSettingsStorageResult.EmptyTrashConfirmation -> SubscriptionEffect.Dismissed
        is AccountSettingsStorageResult.Idle -> SubscriptionEffect.Cancelled
        is AccountSettingsStorageResult.Empty -> SubscriptionEffect.Confirmed
        is AccountSettingsStorageResult.Error -> SubscriptionEffect.Error(result.throwable)
        else -> null
    }

}
