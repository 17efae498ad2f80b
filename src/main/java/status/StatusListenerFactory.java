package status;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.gallavio.android.work.media.autoimport.AutoImportWorker;
import com.gallavio.client.controller.StatusListener;

import java.util.concurrent.ExecutionException;

/**
 * Builds the auto-import scheduler behind PlatformLocator.getAppController(): AutoImportWorker
 * runs for the device's picture and video collections.
 */
public class StatusListenerFactory {

    public static StatusListener createStatusListener(Context context) {
        return new AutoImportScheduler(context.getApplicationContext());
    }

    private static class AutoImportScheduler implements StatusListener {

        private static final String TAG = "AutoImportWork";

        private static final Uri[] COLLECTIONS = {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};

        private final Context context;

        AutoImportScheduler(Context context) {
            this.context = context;
        }

        private void enqueue(Uri uri, boolean onContentChange) {
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AutoImportWorker.class)
                    .addTag(TAG)
                    .setInputData(new Data.Builder().putString("WORK_EXTRA_URI", uri.toString())
                            .putBoolean("WORK_EXTRA_RESCHEDULE_CONTENT_URI", onContentChange).build());
            if (onContentChange) {
                builder.addTag(triggerTag(uri));
                builder.setConstraints(new Constraints.Builder().addContentUriTrigger(uri, true).build());
            }
            WorkManager.getInstance(context).enqueue(builder.build());
        }

        private static String triggerTag(Uri uri) {
            return TAG + ":" + uri;
        }

        /**
         * Blocks on WorkManager's answer, so it is asked from worker threads only.
         */
        private boolean isTriggerQueued(Uri uri) {
            try {
                for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(triggerTag(uri)).get()) {
                    if (info.getState() == WorkInfo.State.ENQUEUED) {
                        return true;
                    }
                }
            } catch (ExecutionException | InterruptedException e) {
                return false;
            }
            return false;
        }

        /**
         * Content URI triggered work fires once; the worker asks for it to be queued again after
         * each run.
         */
        @Override
        public void onLoading() {
            for (Uri uri : COLLECTIONS) {
                enqueue(uri, true);
            }
        }

        /**
         * Checks the collections once for media added while nothing was watching them.
         */
        @Override
        public void onLoaded() {
            for (Uri uri : COLLECTIONS) {
                enqueue(uri, false);
            }
        }

        @Override
        public void onFailed() {
            onClosed();
        }

        @Override
        public void onClosed() {
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
        }

        /**
         * Called from the finishing worker: only the collection whose trigger has fired is queued
         * again, the other one is still waiting.
         */
        @Override
        public void rescheduleAutoImport() {
            for (Uri uri : COLLECTIONS) {
                if (!isTriggerQueued(uri)) {
                    enqueue(uri, true);
                }
            }
        }

        @Override
        public void onPermissionGranted() {
            onLoaded();
            onLoading();
        }

        /**
         * The active sources were saved: a collection whose trigger is not queued is watched
         * again.
         */
        @Override
        public void commit() {
            rescheduleAutoImport();
        }

        /**
         * A new account imports what the device holds and watches for new media.
         */
        @Override
        public void onLoginCompleted() {
            onLoaded();
            onLoading();
        }
    }
}
