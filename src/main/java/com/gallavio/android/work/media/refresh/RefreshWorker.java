/*
 * Runs a background refresh as a WorkManager job. doWork records analytics app info and sets a
 * store flag. It then runs doRefresh on one shared thread and blocks until doRefresh returns.
 * doRefresh gives the refresh trigger the forced flag, the attempt count and a source list built
 * from the input data, and its boolean result decides between retry and success.
 */
package com.gallavio.android.work.media.refresh;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import analytics.AnalyticsManager;
import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.plugins.SyncSource;

public class RefreshWorker extends Worker {

    private static final String TAG = "RefreshWorker";
    /**
     * Static and single-threaded, so refreshes from every instance of this worker in the process
     * run one at a time, in the order they are submitted.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    public RefreshWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private boolean isForced() {
       return getInputData().getBoolean("WORK_EXTRA_FORCED", false);
    }

    private String startMessage() {
        return String.format("Received request to start work with tag '%s'", getTags());
    }

    private String completedMessage() {
        return String.format("Work with tag '%s' completed", getTags());
    }

    private String refreshStartedMessage() {
        return String.format("Refresh request for tag '%s' started", getTags());
    }

    private String refreshCompletedMessage() {
        return String.format("Refresh request for tag '%s' completed", getTags());
    }

    private boolean doRefresh() {
        Logger.info(TAG, this::refreshStartedMessage);
        boolean triggered;
        try{
            // getRunAttemptCount is zero on the first run and grows by one with each retry that
            // doWork asks for.
            triggered = getController().getRefreshTrigger().startRefresh(isForced(), getRunAttemptCount(), getPlugins());
        } finally {
            Logger.info(TAG, this::refreshCompletedMessage);
        }
        return triggered;
    }

    private List<SyncSource> getPlugins() {
        // The all-sources flag overrides any id array. Without the flag, a missing array also
        // means all active sources, but an empty array gives an empty list. Ids {3, 7} give two
        // sources, looked up in that order, and a repeated id adds its source twice.
        if (getInputData().getBoolean("WORK_EXTRA_ALL_REFRESHABLE_PLUGINS",false)) {
            //No need to pass a list containing all plugins
            return getAllPlugins();
        }
        int[] pluginIds = getInputData().getIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS");
        if (pluginIds != null) {
            ArrayList<SyncSource> plugins = new ArrayList<>();
            for (int id : pluginIds) {
                plugins.add(getController().getTaskQueue().getSourceById(id));
            }
            return plugins;
        } else {
            return getAllPlugins();
        }
    }

    private List<SyncSource> getAllPlugins() {
        return getController().getTaskQueue().getActiveSourceList();
    }

    private Controller getController() {
        // Not cached: every call, including each one in the getPlugins loop, goes through
        // AppInitializer again.
        return AppInitializer.fromContext(getApplicationContext()).getController();
    }

    @Override
    public @NonNull ListenableWorker.Result doWork() {
        Logger.info(TAG, this::startMessage);
        AnalyticsManager.monitor.setAppInfoText(AppInfoKey.BACKGROUND_REFRESH,
                String.valueOf(true));
        AnalyticsManager.monitor.setAppInfoText(AppInfoKey.USER_DEVICE,
                Build.MANUFACTURER + " " + Build.MODEL);
        getController().getPlugin().put("STORE_KEY_BACKGROUND_REFRESH_WORKING",
                Boolean.TRUE);
        try {
            // A true result from startRefresh returns retry, so WorkManager runs this worker again
            // later; false returns success. An exception from the refresh is rethrown by
            // blockingGet, and the finally block still logs completion.
            return Single.fromCallable(this::doRefresh)
                    .subscribeOn(Schedulers.from(executor))
                    .blockingGet() ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
        } finally {
            Logger.info(TAG, this::completedMessage);
        }
    }
}
