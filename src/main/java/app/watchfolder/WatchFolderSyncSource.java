/*
 * Handles a chosen watch folder by importing that bucket's media into a task-queue source, wrapped
 * as a deferred Completable.
 */
package app.watchfolder;

import android.content.Context;

import com.gallavio.android.source.media.MediaProviderImporter;
import com.gallavio.android.source.media.SizeLimiter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.WatchFolderHandler;

import java.util.Collections;

import io.reactivex.rxjava3.core.Completable;

public class WatchFolderSyncSource extends WatchFolderHandler {

    private final Context context;

    public WatchFolderSyncSource(Context context) {
        this.context = context;
    }


    private void runBucketSync(int bucketId) {
        BaseSource source = Controller.getInstance().getTaskQueue().getSource(2048);
        MediaProviderImporter importer = new MediaProviderImporter(source, context);
        // Imports just the one bucket id, passing the unlimited limiter from SizeLimiter.
        importer.importFromIds(Collections.singletonList(bucketId), new SizeLimiter.UnlimitedSizeLimiter());
    }

    @Override
    public Completable createBucketItem(int id) {
        // Nothing runs until subscription. The import then runs on the subscribing thread and
        // repeats on each subscription, and any exception it throws reaches the subscriber as an
        // error.
        return Completable.fromAction(() -> runBucketSync(id));
    }

}
