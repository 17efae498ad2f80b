/*
 * Sets up the shared snapshot backup for SMS. The snapshot is read through SmsRepository, and the
 * file is named SMS_<model>_<account>.smsbk. Last-backup info is kept in the plugin store under
 * one key. The settings combine the stored autobackup flag with a live check for SMS access. So a
 * flag that is on without access counts as needing permission, not as enabled.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import com.gallavio.android.controller.SMSSnapshot;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.SmsRepository;

import io.reactivex.rxjava3.core.Single;

import java.util.Optional;

public class SmsBackupController extends SnapshotBackupController<SMSSnapshot> {

	public SmsBackupController(Context context) {
		super(context,
				() -> loadSms(context),
				() -> backupName(),
                        new SmsSettings(context),
				new SmsInfoStore()
				);
	}

	private static Single<SMSSnapshot> loadSms(Context context) {
		return new SmsRepository(context).observeAllSms().map(SMSSnapshot::new);
	}

	private static String backupName() {
		return buildBackupFileName("SMS", "smsbk");
	}

	private static class SmsSettings implements BackupSettings {
		private final Context context;
		private final Configuration configuration;

		public SmsSettings(Context context) {
			this.context = context;
			configuration = Controller.getInstance().getConfiguration();
		}

		@Override
		public boolean isEnabled() {
			final boolean granted = Permissions.PermissionChecker.create(context).hasSmsAccess();
			// The flag is read from the Controller's current configuration on each call, not from
			// the field captured in the constructor; setEnabled writes through that field.
			final boolean enabled = Controller.getInstance().getConfiguration().isSmsAutobackupEnabled();
			return granted && enabled;
		}

		@Override
		public boolean needsPermission() {
			final boolean granted = Permissions.PermissionChecker.create(context).hasSmsAccess(); 
			final boolean enabled = Controller.getInstance().getConfiguration().isSmsAutobackupEnabled();
			// Without access and with the flag on, this is true. With the flag off, it is false
			// whatever the access.
			return !granted && enabled;
		}

		@Override
		public void setEnabled(boolean enabled) {
			configuration.setSmsAutobackupEnabled(enabled);
			configuration.notifyChanged();
		}

		@Override
		public void resetState() {
			// Removes the same key that storeInfo writes, which clears the recorded last backup.
			Controller.getInstance().getPlugin().remove("SMS_LAST_BACKUP_STORE_KEY");
		}
	}

	private static class SmsInfoStore implements BackupInfoStore<SMSSnapshot> {
		@Override
		public void storeInfo(SnapshotBackupInfo info) {
			Controller.getInstance().getPlugin().put("SMS_LAST_BACKUP_STORE_KEY", info);
		}

		@Override
		public Optional<SnapshotBackupInfo> observeInfo() {
			return Controller.getInstance().getPlugin().getOptional("SMS_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class);
		}

		@Override
		public SnapshotBackupInfo createInfo(SMSSnapshot snapshot) {
			// The timestamp is taken when the info is built, which in performBackup comes after
			// the export step.
			return new SnapshotBackupInfo(System.currentTimeMillis(), snapshot.getEntries().size());
		}
	}
}
