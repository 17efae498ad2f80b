/*
 * Sets up the shared snapshot backup for the list of user apps. The snapshot comes from
 * AppListProvider, and the file is named App_list_<model>_<account>.appbk. The enabled flag lives
 * in the app configuration, and no permission is ever needed. resetState does nothing here.
 * Last-backup info is kept in the plugin store under one key and records the current time and the
 * app count.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import com.gallavio.android.AppListProvider;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import io.reactivex.rxjava3.core.Single;

import java.util.Optional;

public class AppListBackupController extends SnapshotBackupController<AppListSnapshot> {
	
	public AppListBackupController(Context context) {
		super(context, () -> loadAppList(context), () -> backupName(),  new AppListSettings(), new AppListInfoStore());
	}

	private static Single<AppListSnapshot> loadAppList(Context context) {
		return AppListProvider.loadUserApps(context).map(AppListSnapshot::new);
	}

	private static String backupName() {
		return buildBackupFileName("App_list", "appbk");
	}

	private static class AppListSettings implements BackupSettings {
		/**
		 * The configuration is read once, when the settings object is created. setEnabled notifies
		 * listeners after each change.
		 */
		Configuration configuration = Controller.getInstance().getConfiguration();

		@Override
		public boolean isEnabled() { return configuration.isAppListAutobackupEnabled(); }

		@Override
		public boolean needsPermission() { return false; }

		@Override
		public void setEnabled(boolean enabled) {
			configuration.setAppListAutobackupEnabled(enabled);
			configuration.notifyChanged();
		}

		@Override
		public void resetState() {

		}
	}

	private static class AppListInfoStore implements BackupInfoStore<AppListSnapshot> {
		@Override
		public void storeInfo(SnapshotBackupInfo info) {
			Controller.getInstance().getPlugin().put("APP_LIST_LAST_BACKUP_STORE_KEY", info);
		}

		@Override
		public Optional<SnapshotBackupInfo> observeInfo() {
			return Controller.getInstance().getPlugin().getOptional("APP_LIST_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class);
		}

		@Override
		public SnapshotBackupInfo createInfo(AppListSnapshot snapshot) {
			return new SnapshotBackupInfo(System.currentTimeMillis(), snapshot.getEntries().size());
		}
	}
}
