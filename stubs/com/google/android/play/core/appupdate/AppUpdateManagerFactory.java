// Stand-in for Play Core's in-app update service (Play Core and the store are not to be had): the
// store is never reached, so every check answers that no newer version is available and no update
// flow starts.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import appupdate.AppUpdateInfo;
import appupdate.AppUpdateManager;

public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new NoStoreUpdateManager(context.getPackageName());
    }

    private static final class NoStoreUpdateManager implements AppUpdateManager {
        private final String packageName;
        private final Set<InstallStateUpdatedListener> listeners = new CopyOnWriteArraySet<>();

        NoStoreUpdateManager(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void registerListener(InstallStateUpdatedListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(InstallStateUpdatedListener listener) {
            listeners.remove(listener);
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
                                                Activity activity, int requestCode) {
            return false;
        }

        @Override
        public Task<Void> completeUpdate() {
            return Tasks.forResult(null);
        }

        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            return Tasks.forResult(AppUpdateInfo.create(packageName, 0, UpdateAvailability.UPDATE_NOT_AVAILABLE,
                    0, null, 0, 0L, 0L, 0L, 0L, null, null, null, null, Collections.emptyMap()));
        }
    }
}
