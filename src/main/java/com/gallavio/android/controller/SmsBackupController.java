package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.dal.SmsRepository;
import com.gallavio.util.DownloadProgress;

import io.reactivex.rxjava3.core.Observable;

/**
 * backup controller for sms backup
 */
public class SmsBackupController extends SnapshotBackupFlow<SMSSnapshot> {

    private SmsRepository smsStore;

    /**
     * The SMS repository is created once here and reused for every restore.
     */
    public SmsBackupController(Context context, Observable<BackupMessage> backupMessageBus) {
        super(context, backupMessageBus);
        smsStore = new SmsRepository(context);
    }

    @Override
    protected SnapshotBackupController<SMSSnapshot> createBackupController(Context context) {
        return new com.gallavio.android.controller.snapshotbackup.SmsBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<SMSSnapshot> createRestoreController() {
        return new SnapshotRestoreController<>(this::parseSnapshot, this::restoreSnapshot);
    }

    /**
     * Tries to parse retrieved file as an Sms backup snapshot
     *
     * @param snapshotString - snapshot payload as file content
     * @return a valid Sms backup snapshot pojo
     */
    private SMSSnapshot parseSnapshot(String snapshotString) {
        return SnapshotJson.fromJsonSms(snapshotString);
    }

    /**
     * Restores given snapshot on current device
     *
     * @param snapshot - snapshot notification to restore
     * @return - an observable with restore progress states
     */
    private Observable<BackupResult> restoreSnapshot(SMSSnapshot snapshot) {
        // Each import progress value becomes a loading step. The success message follows only
        // after the import completes, so an import error ends the stream without it.
        Observable<BackupResult> restorationFlow = smsStore.importSms(snapshot.getEntries())
                .map(this::createLoadingStep);
        return restorationFlow
                .concatWith(Observable.just(new InfoResult(strings.getString("snapshot_restore_success"))));
    }

    private BackupResult createLoadingStep(DownloadProgress progress) throws Throwable {
        return new BackupResultWithInfo(strings.getString("sms_backup_loading_restore"), progress);
    }
}
