/*
 * Wires app-list snapshots into the shared snapshot backup flow. Backups are made by the snapshot
 * backup controller of the same simple name, hence the fully qualified class name. Restore parses
 * the JSON payload into an AppListSnapshot and emits one AppListLoadedStep carrying it on the io
 * scheduler. Restore itself changes nothing on the device; it only hands the snapshot on.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * backup controller for app list backup
 */
public class AppListBackupController extends SnapshotBackupFlow<AppListSnapshot> {

    public AppListBackupController(Context context, Observable<BackupMessage> backupMessageBus) {
        super(context, backupMessageBus);
    }

    @Override
    protected SnapshotBackupController<AppListSnapshot> createBackupController(Context context) {
        return new com.gallavio.android.controller.snapshotbackup.AppListBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<AppListSnapshot> createRestoreController() {
        return new AppListSnapshotSerializer();
    }


    private static class AppListSnapshotSerializer extends SnapshotRestoreController<AppListSnapshot> {

        public AppListSnapshotSerializer() {
            super(AppListSnapshotSerializer::parseAppList, AppListSnapshotSerializer::restoreAppList);
        }

        /**
         * Parses the snapshot text received by the restore controller as app-list JSON.
         */
        private static AppListSnapshot parseAppList(String errorDetails) {
            return SnapshotJson.fromJsonAppList(errorDetails);
        }

        private static Observable<BackupResult> restoreAppList(AppListSnapshot snapshot) {
            return Observable.<BackupResult>just(new AppListLoadedStep(snapshot)).subscribeOn(Schedulers.io());
        }
    }

    public static class AppListLoadedStep extends MessageResult {

        AppListSnapshot snapshot;

        public AppListLoadedStep(AppListSnapshot snapshot) {
            // No message text is set; listeners read the restored list through getSnapshot.
            super(null);
            this.snapshot = snapshot;
        }

        public AppListSnapshot getSnapshot() {
            return snapshot;
        }
    }
}
