/*
 * Restores call log entries from a stored snapshot and supplies the call-log backup controller to
 * the shared snapshot flow. The restore controller is built from two method references.
 * parseSnapshot turns JSON text into a CallLogSnapshot. createRestoreSteps writes that snapshot's
 * entries through the repository and maps each progress value to a loading result.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.CallLogBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.dal.CallLogRepository;
import com.gallavio.util.DownloadProgress;

import io.reactivex.rxjava3.core.Observable;

public class CallLogRestoreController extends SnapshotBackupFlow<CallLogSnapshot> {
	
    protected CallLogRepository store;
	
	public CallLogRestoreController(Context context, Observable<BackupMessage> source) {
		super(context, source);
		store = new CallLogRepository(context);
	}
	
	private BackupResult createLoadingStep(DownloadProgress progress) throws Throwable {
		return new BackupResultWithInfo(strings.getString("sms_backup_loading_restore"), progress);
	}

	private CallLogSnapshot parseSnapshot(String data) {
		return SnapshotJson.fromJsonCallLog(data);
	}
	
	/**
	 * The success message is appended with concatWith, so it is emitted only after storeAll
	 * completes; an error from storeAll ends the stream without it.
	 */
	private Observable<BackupResult> createRestoreSteps(CallLogSnapshot snapshot) {
		return store.storeAll(snapshot.getEntries())
				.map(this::createLoadingStep)
				.concatWith(Observable.just(new InfoResult(strings.getString("snapshot_restore_success"))));
	}

	@Override
	protected SnapshotBackupController<CallLogSnapshot> createBackupController(Context context) {
		return new CallLogBackupController(context);
	}

	@Override
	protected SnapshotRestoreController<CallLogSnapshot> createRestoreController() {
    	return new SnapshotRestoreController<CallLogSnapshot>(this::parseSnapshot, this::createRestoreSteps);
	}
}
