/*
 * Merges upload activity, download activity and account quota into one status for the transfer
 * view. Each transfer manager's state is reduced to an active flag, where anything other than
 * IdleViewState counts as active. combineLatest recomputes the status whenever any of the three
 * sources emits, and the result is deduplicated and subscribed on the IO scheduler.
 */
package app.transfer2;

import androidx.annotation.NonNull;

import com.gallavio.client.controller.BackupModeSelectionCustomization;
import com.gallavio.client.ui.transfer.adapter.TransferViewAdapterStatus;
import com.gallavio.media.model.AccountQuota;

import app.account.QuotaNotifier;

import transfer.StateSource;

import app.transfer.DownloadTransferManager;
import transferstate.MobileConnectState;
import app.transfer.UploadTransferManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class TransferStatusProvider {
    private final UploadTransferManager uploadStatus;
    private final DownloadTransferManager downloadStatus;
    private final BackupModeSelectionCustomization backupConfig;
    private final QuotaNotifier quotaRepository;

    public TransferStatusProvider(UploadTransferManager uploadStatus, DownloadTransferManager downloadStatus, BackupModeSelectionCustomization backupConfig, QuotaNotifier quotaRepository) {
        this.uploadStatus = uploadStatus;
        this.downloadStatus = downloadStatus;
        this.backupConfig = backupConfig;
        this.quotaRepository = quotaRepository;
    }

    private Observable<AccountQuota> quotaChanges() {
        // Repeated equal quota values are dropped before they reach combineLatest.
        return quotaRepository.getQuotaStream().distinctUntilChanged();
    }

    private Observable<Boolean> downloadActive() {
        return observeActivity(downloadStatus);
    }

    private Observable<Boolean> observeActivity(StateSource<MobileConnectState> transferManager) {
        // Seeding with false lets combineLatest produce a status before a manager reports any
        // state. distinctUntilChanged suppresses emissions that do not flip the flag.
        return transferManager.observeState().map(this::isActive).startWithItem(Boolean.FALSE).distinctUntilChanged();
    }

    private boolean isActive(MobileConnectState state) {
        return !(state instanceof MobileConnectState.IdleViewState);
    }

    private Observable<Boolean> uploadActive() {
        return observeActivity(uploadStatus);
    }

    @NonNull
    private TransferViewAdapterStatus computeStatus(boolean uploadActive, boolean downloadActive, AccountQuota statusData) {
        // Checks run in priority order, so quota matters only when both transfers are idle.
        // Example: upload active and download idle gives Upload whatever the quota. Both idle with
        // shouldShowBackupModeSelection true gives BackupMode.
        if (uploadActive && downloadActive) {
            return TransferViewAdapterStatus.UploadAndDownload;
        }
        if (uploadActive) {
            return TransferViewAdapterStatus.Upload;
        }
        if (downloadActive) {
            return TransferViewAdapterStatus.Download;
        }
        if (backupConfig.shouldShowBackupModeSelection(statusData)) {
            return TransferViewAdapterStatus.BackupMode;
        }
        return TransferViewAdapterStatus.Idle;
    }

    public Observable<TransferViewAdapterStatus> observeStatus() {
        // combineLatest waits until every source has emitted once. The activity streams are
        // seeded, so the first status appears when the quota stream first emits.
        return Observable
                .combineLatest(uploadActive(), downloadActive(), quotaChanges(), this::computeStatus)
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io());
    }
}
