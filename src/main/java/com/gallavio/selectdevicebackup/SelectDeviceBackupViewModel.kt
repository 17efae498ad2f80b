/*
 * Drives a screen where the user picks a device backup mode, following the intent to action to
 * result to state or effect pipeline of MviViewModel. A Dismiss intent starts loading: it logs a
 * screen event, then emits Loading, the configured default mode and the account quota, in that
 * order, with the reads on the io scheduler. Selecting or cancelling logs the choice, saves it
 * along with the last loaded quota, and produces a navigation effect. The private quota field is
 * the only state shared between the two action paths.
 */
package com.gallavio.selectdevicebackup

import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.BackupModeSelectionCustomization
import com.gallavio.media.model.AccountQuota
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode
import com.gallavio.util.ItemDescriptions
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import app.localization.MessageResolver
import analytics.Analytics2
import app.viewmodel.MviViewModel

class SelectDeviceBackupViewModel(
    private val persistence: BackupModeApplier,
    private val analytics: Analytics2,
    private val localization: MessageResolver,
    private val quotaRetriever: Single<AccountQuota>,
    private val customization: BackupModeSelectionCustomization
) : MviViewModel<SelectBackupEvent, SelectDeviceBackupViewState, SelectDeviceBackupViewModel.Action, SelectDeviceBackupViewModel.Result, SelectDeviceBackupViewModel.SideEffect>() {

    override fun intentToActions(
        intent: SelectBackupEvent,
        currentViewState: SelectDeviceBackupViewState
    ): Observable<Action> {
        // Cancel becomes a selection of NONE, so it is also saved and still leads to navigation.
        return when (intent) {
            is SelectBackupEvent.Dismiss -> Observable.just(Action.Initialize)
            is SelectBackupEvent.SelectBackup -> Observable.just(Action.SelectBackup(intent.value))
            is SelectBackupEvent.Cancel -> Observable.just(Action.SelectBackup(BackupMode.NONE))
        }
    }

    override fun executeAction(action: Action): Observable<Result> =
        when (action) {
            is Action.Initialize -> {
                analytics.logEvent(Event.SELECT_DEVICE_BACKUP_SCREEN)
                // The cast widens the stream to Result so that the later results can be appended.
                // concatWith subscribes to each source only after the previous one completes, so
                // the quota request starts only once the config read has finished.
                Observable.just(Result.Loading as Result)
                    .concatWith(
                        Observable.fromCallable { customization.getBackupModeFromConfig() }
                            .subscribeOn(Schedulers.io())
                            .map { Result.DefaultBackupMode(it) }
                    )
                    .concatWith(
                        quotaRetriever
                            .subscribeOn(Schedulers.io())
                            .doOnSuccess { accountQuota = it }
                            .map { Result.AvailableQuota(it) }
                    )
            }
            is Action.SelectBackup -> {
                // Each mode is logged before anything is saved, so the event is recorded even if
                // saving then fails.
                when (action.value) {
                    BackupMode.CUSTOM -> analytics.logEvent(Event.SELECT_DEVICE_BACKUP_CUSTOM)
                    BackupMode.STANDARD -> analytics.logEvent(Event.SELECT_DEVICE_BACKUP_STANDARD)
                    BackupMode.NONE -> analytics.logEvent(Event.SELECT_DEVICE_BACKUP_EXIT)
                }
                // fromAction runs apply only on subscription, and NewBackupValue is emitted only
                // after apply completes. The quota passed is null if the user selects before the
                // quota Single has succeeded.
                Completable.fromAction { persistence.apply(action.value, accountQuota) }
                    .andThen(Observable.just(Result.NewBackupValue(action.value) as Result))
            }
        }

    override fun reduce(
        result: Result,
        currentViewState: SelectDeviceBackupViewState
    ): SelectDeviceBackupViewState {
        return when (result) {
            is Result.NewBackupValue -> {
                // NONE leaves the current selection untouched
                when (result.value) {
                    // NONE keeps the mode already on screen, but toEffect still navigates on
                    // it.
                    BackupMode.NONE -> currentViewState
                    BackupMode.CUSTOM,
                    BackupMode.STANDARD -> currentViewState.copy(backupMode = result.value)
                }
            }
            is Result.DefaultBackupMode -> {
                // A configured default of NONE leaves the mode from the default state unchanged.
                when (result.value) {
                    BackupMode.NONE -> currentViewState
                    BackupMode.CUSTOM,
                    BackupMode.STANDARD -> currentViewState.copy(backupMode = result.value)
                }
            }
            is Result.Loading -> {
                // Until AvailableQuota arrives, the quota text shows a localized loading
                // placeholder.
                currentViewState.copy(
                    accountQuota = localization.getString("select_device_backup_quota_loading")
                )
            }
            is Result.AvailableQuota -> {
                currentViewState.copy(accountQuota = formatQuota(result.accountQuota))
            }
            is Result.GenericError -> currentViewState
        }
    }

    /**
     * Only NewBackupValue and GenericError yield one-shot effects, and every other result only
     * changes state.
     */
    override fun toEffect(result: Result): SideEffect? {
        return when (result) {
            is Result.NewBackupValue -> SideEffect.NavigateToNextScreen(result.value)
            is Result.GenericError -> SideEffect.GenericError(result.throwable)
            else -> null
        }
    }

    // Last loaded quota, handed over when the chosen backup mode is saved
    private var accountQuota: AccountQuota? = null

    private fun formatQuota(quota: AccountQuota): String {
        // Unlimited accounts show a localized label, and only limited quotas are formatted as a
        // size.
        return if (quota.isUnlimited) {
            localization.getString("common_unlimited")
        } else {
            ItemDescriptions.formatSize(quota.quota, localization)
        }
    }

    override fun defaultState() = SelectDeviceBackupViewState.createDefault()

    /**
     * Failures become GenericError, which reduce ignores and toEffect turns into an error side
     * effect.
     */
    override fun createErrorResult(throwable: Throwable) = Result.GenericError(throwable)

    sealed class SideEffect {
        data class GenericError(val throwable: Throwable) : SideEffect()
        data class NavigateToNextScreen(val mode: BackupMode) : SideEffect()
    }

    /**
     * Initialize yields Loading, DefaultBackupMode and AvailableQuota, while SelectBackup yields
     * NewBackupValue.
     */
    sealed class Result {
        data class NewBackupValue(val value: BackupMode) : Result()
        data class GenericError(val throwable: Throwable) : Result()
        data class DefaultBackupMode(val value: BackupMode) : Result()
        object Loading : Result()
        data class AvailableQuota(val accountQuota: AccountQuota) : Result()
    }

    sealed class Action {
        object Initialize : Action()
        data class SelectBackup(val value: BackupMode) : Action()
    }
}
