/*
 * Turns a reported network status into one-time WorkManager work that is held back until a
 * matching network type is available. When that work runs, it makes sure the app is initialized,
 * gives startup ten seconds if it was not, and then succeeds.
 */
package com.gallavio.android.work.media.transfer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.network.NetworkStatus;
import com.gallavio.util.Logger;

import transfer.WakeupScheduler;

public class TransferNetworkWakeUp extends Worker {

    private static final String TAG = "TransferNetworkWakeUp";

    public TransferNetworkWakeUp(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueWork(NetworkType networkType) {
        // Requests are not unique, so repeated calls queue several pending wake-ups under the same
        // tag.
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(TransferNetworkWakeUp.class)
                .addTag("TransferNetworkWakeUp")
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(networkType).build())
                .build());
    }

    /**
     * The method reference adapts onNetworkStatus to the WakeupScheduler interface, so each
     * reported status enqueues a new request.
     */
    public static WakeupScheduler networkListener() {
        return TransferNetworkWakeUp::onNetworkStatus;
    }

    private static String notInitializedMessage() {
        return "App was not initialized";
    }

    private static String wokenUpMessage() {
        return "Waked up";
    }

    private static void onNetworkStatus(NetworkStatus networkStatus) {
        // Wi-Fi asks for an unmetered network; any other status, including null, asks only for
        // some connection.
        if (NetworkStatus.CONNECTED_WIFI.equals(networkStatus)) {
            enqueueWork(NetworkType.UNMETERED);
        } else {
            enqueueWork(NetworkType.CONNECTED);
        }
    }

    @Override
    public @NonNull ListenableWorker.Result doWork() {
        if (!AppInitializer.isInitialized()) {
            //Ensure app is initialized
            AppInitializer.getInstance();
            Logger.info(TAG, TransferNetworkWakeUp::notInitializedMessage);
            //Give the app some time to finish its startup procedure
            try {
                // An interrupt ends this wait early, and the worker still reports success.
                Thread.sleep(10_000L);
            } catch (InterruptedException ignored) { }
        }
        Logger.info(TAG, TransferNetworkWakeUp::wokenUpMessage);
        return ListenableWorker.Result.success();
    }
}
