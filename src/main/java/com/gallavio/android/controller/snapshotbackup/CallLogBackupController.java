/*
 * Sets up the shared snapshot backup for the call log. The snapshot is read through
 * CallLogRepository, and the file is named Call_Log_<model>_<account>.callbk. Last-backup info is
 * kept in the plugin store under one key. The settings combine the stored autobackup flag with a
 * live check for call log access. So a flag that is on without access counts as needing
 * permission, not as enabled.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import com.gallavio.android.controller.CallLogSnapshot;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.CallLogRepository;

import io.reactivex.rxjava3.core.Single;

import java.util.Optional;

public class CallLogBackupController extends SnapshotBackupController<CallLogSnapshot> {

	public CallLogBackupController(Context context) {
		super(
				context,
				() -> loadCallLog(context),
				() -> backupName(),
				new CallLogSettings(context),
				new CallLogInfoStore()
				);
	}

	private static Single<CallLogSnapshot> loadCallLog(Context context) {
		return new CallLogRepository(context).observeCallLog().map(CallLogSnapshot::new);
	}

	private static String backupName() {
		return buildBackupFileName("Call_Log", "callbk");
	}

	private static class CallLogSettings implements BackupSettings {
    	Context context;
		Configuration configuration;

    	public CallLogSettings(Context context) {
    		this.context = context;
			this.configuration = Controller.getInstance().getConfiguration();
		}

		@Override
		public boolean isEnabled() {
			// Outcomes: with access granted and the flag on, isEnabled is true. Without access and
			// with the flag on, needsPermission is true. With the flag off, both are false.
			final boolean granted = Permissions.PermissionChecker.create(context).hasCallLogAccess();
			final boolean enabled = configuration.isCallLogAutobackupEnabled();
			return granted && enabled;
		}

		@Override
		public boolean needsPermission() {
			final boolean granted = Permissions.PermissionChecker.create(context).hasCallLogAccess();
			final boolean enabled = configuration.isCallLogAutobackupEnabled();
			return !granted && enabled;
		}

		@Override
		public void setEnabled(boolean enabled) {
			configuration.setCallLogAutobackupEnabled(enabled);
			configuration.notifyChanged();
		}

		@Override
		public void resetState() {
			// Removes the same key that storeInfo writes, which clears the recorded last backup.
			Controller.getInstance().getPlugin().remove("CALL_LOG_LAST_BACKUP_STORE_KEY");
		}
	}

	private static class CallLogInfoStore implements BackupInfoStore<CallLogSnapshot> {
		@Override
		public void storeInfo(SnapshotBackupInfo info) {
			Controller.getInstance().getPlugin().put("CALL_LOG_LAST_BACKUP_STORE_KEY", info);
		}

		@Override
		public Optional<SnapshotBackupInfo> observeInfo() {
			return Controller.getInstance().getPlugin().getOptional("CALL_LOG_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class);
		}

		@Override
		public SnapshotBackupInfo createInfo(CallLogSnapshot snapshot) {
			// The timestamp is taken when the info is built, which in performBackup comes after
			// the export step.
			return new SnapshotBackupInfo(System.currentTimeMillis(), snapshot.getEntries().size());
		}
	}
}
