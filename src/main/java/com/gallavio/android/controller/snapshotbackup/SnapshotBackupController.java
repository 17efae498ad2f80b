/*
 * Runs one snapshot backup. A snapshot is taken from the supplied Single, turned into JSON and
 * written gzip-compressed to a private app file. That file is then imported into the media source
 * through LocalItemHandler, and backup info is recorded last. Each concrete backup supplies the
 * snapshot source, file name, settings and info store, and this class passes its settings and info
 * queries on to them. The returned Completable subscribes on the io scheduler.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import com.gallavio.android.controller.SnapshotJson;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.storage.LocalItem;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.RxLogs;

import app.mediametadata.MediaMetadataUtils;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import functional.BundleSupplier;
import java.util.Optional;

public class SnapshotBackupController <T extends Serializable> {

    private final String TAG = "SnapshotBackupController";

    /**
     * Thrown from the import when it reports a twin of the written file, which also stops saveInfo
     * from running.
     */
    public static class TwinBackupDetected extends Exception {
    }

    /**
     * Per-backup storage of last-backup info. createInfo builds it from a finished snapshot,
     * storeInfo saves it and observeInfo reads it back.
     */
    interface BackupInfoStore<T> {
		SnapshotBackupInfo createInfo(T snapshot);
		void storeInfo(SnapshotBackupInfo info);
		Optional<SnapshotBackupInfo> observeInfo();
	}

	interface BackupSettings {
        boolean isEnabled();
        boolean needsPermission();
        void setEnabled(boolean enabled);
        void resetState();
	}

	private final BackupInfoStore<T> infoStore;
	private final BackupSettings settings;
	private final BundleSupplier<String> backupPathSupplier;
    private final BundleSupplier<Single<T>> snapshotSource;
	private final Context context;

	public SnapshotBackupController(
			Context context,
			BundleSupplier<Single<T>> snapshotSource,
			BundleSupplier<String> backupPathSupplier,
			BackupSettings settings,
			BackupInfoStore<T> infoStore) {
		this.context = context;
		this.snapshotSource = snapshotSource;
		this.backupPathSupplier = backupPathSupplier;
		this.settings = settings;
		this.infoStore = infoStore;
	}

	public Optional<SnapshotBackupInfo> observeLastInfo() { return infoStore.observeInfo(); }

	public boolean isBackupEnabled() {
		return settings.isEnabled();
    }

	public boolean isPermissionNeeded() {
    	return settings.needsPermission();
	}

	/**
	 * exportSnapshot runs before saveInfo, so info is stored only if writing and importing the
	 * file did not throw.
	 */
	public Completable performBackup() {
		return snapshotSource
				.get()
				.doOnSubscribe(this::logStart)
				.doOnSuccess(this::exportSnapshot)
				.doOnSuccess(this::saveInfo)
				.compose(RxLogs.logFlowableTransformer(TAG, "Error while performing snapshot backup."))
				.ignoreElement()
				.subscribeOn(Schedulers.io());
	}

	public void setBackupEnabled(boolean isEnabled) {
		settings.setEnabled(isEnabled);
	}

    public void resetBackupState() {
		settings.resetState();
	}

	private static String startMessage() {
		return "Staring snapshot backup process.";
	}

    private void logStart(Disposable disposable) throws Throwable {
        AppLogger.debugWith(TAG, SnapshotBackupController::startMessage);
	}

    private static String importMessage(String path) {
        return "Importing backup file: " + path;
    }
    
    /**
     * Finds the record in the table by the imported file's name.
     */
    private static Record createImportTable(File importedFile, LocalItem item, Table table) {
    	return MediaMetadataUtils.findItemByFileName(importedFile, table);
    }

    private void saveInfo(T snapshot) {
		SnapshotBackupInfo info = infoStore.createInfo(snapshot);
		infoStore.storeInfo(info);
	}

    /**
     * The file name is taken from the supplier on each call, so it reflects the current model and
     * account. The written file is imported before this method returns.
     */
    private void exportSnapshot(T information) throws Exception {
		String data = SnapshotJson.toJson(information);
		String fileName = backupPathSupplier.get();
		String path = writeBackupFile(data, fileName, context);
		importBackup(path);
    }

	private void importBackup(String path) throws SnapshotBackupController.TwinBackupDetected {
        AppLogger.debugWith(TAG, () -> importMessage(path));
        // The task queue source under id 256 must be a MediaSourcePlugin, or the cast throws
        // ClassCastException.
        MediaSourcePlugin mediaSource = (MediaSourcePlugin) Controller.getInstance().getTaskQueue().getSource(256);
        File file = new File(path);
        LocalItemHandler handler = new LocalItemHandler(mediaSource, context);
        handler.setLocalItemTupleRetrieval(((item, table) -> createImportTable(file, item, table)));
        // blockingGet waits for the import on the calling thread, which is an io thread when this
        // runs from performBackup.
        LocalItemHandler.ImportResult result = handler.importFile(file, LocalItemHandler.OperationType.Manual, LocalItemHandler.getDefaultTransformer()).blockingGet();
        if (result instanceof LocalItemHandler.ImportResult.TwinDetected) {
        	throw new SnapshotBackupController.TwinBackupDetected();
		}
    }

	private static String writeBackupFile(String content, String fileName, Context context) throws Exception {
		String path = context.getFilesDir().getPath();
		// openFileOutput with MODE_PRIVATE creates or truncates the file in the app's files
		// directory, the same directory whose path is returned.
		OutputStream gzipStream = new GZIPOutputStream(context.openFileOutput(fileName , Context.MODE_PRIVATE));
		OutputStream bufferedOutputStream = new BufferedOutputStream(gzipStream);
		Writer outputWriter = new OutputStreamWriter(bufferedOutputStream);
		// Closing the writer flushes the buffer and finishes the gzip stream, which writes the
		// gzip trailer.
		try {
			outputWriter.write(content);
		} finally {
			outputWriter.close();
		}
		return path + "/" + fileName;
	}

	/**
	 * Example: category "SMS" and suffix "smsbk", on model M with account A, give SMS_M_A.smsbk.
	 */
	public static String buildBackupFileName(String category, String suffix) {
		return category +
				"_" + android.os.Build.MODEL +
				"_" + Controller.getInstance().getConfiguration().getUserAccount() +
				"." + suffix;
	}
}
