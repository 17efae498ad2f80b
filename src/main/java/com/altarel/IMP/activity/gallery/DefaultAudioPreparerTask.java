/*
 * Finds the silent media item on a background thread and makes it available on the sandbox device,
 * downloading it when needed. doInBackground looks the item up by global persistent id and
 * reconciles it into the library if nothing is found. A virtual item with an existing device match
 * is returned at once. Otherwise the task subscribes to transfer notifications, schedules a
 * transfer and blocks on a one-count latch; handleNotification, filtered by the stored id,
 * forwards progress and releases the latch on a terminal state. onPostExecute hands the result,
 * possibly null, to the callback.
 */
package com.altarel.IMP.activity.gallery;

import android.os.AsyncTask;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.transfermanager.transfer.Transfer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.media4.NotificationCenter;
import app.media4.NotificationHandler;
import app.media4.NetworkMonitor;
import app.media4.DeviceManager;
import app.media4.TransferManager;
import app.media4.TransferNotifier;

class DefaultAudioPreparerTask extends AsyncTask<Void, Void, MediaItem> implements NotificationHandler {
    /**
     * When the wait times out, doInBackground carries on with whatever mTransferredItem holds,
     * normally null, so the callback gets null.
     */
    private static final long TIMEOUT_MS = 120000; // 2 minutes
    /**
     * Released by handleNotification on a terminal transfer state, or by scheduleDownloadTransfer
     * when storage is short. Extra countDown calls do nothing once the count is zero, and the
     * latch is never reset.
     */
    private CountDownLatch mSemaphore = new CountDownLatch(1);
    /**
     * Set in doInBackground before the observers are added, so handleNotification has an id to
     * compare against.
     */
    private String mGpid;
    private MediaItem mTransferredItem;
    private Transfer mTransfer;
    private CompletionCallback mCallback;

    /**
     * onDownloadStarted runs on the worker thread, onDownloadProgressChanged on whichever thread
     * posts the progress notification, and onCompleted on the UI thread through onPostExecute.
     */
    public interface CompletionCallback {

        void onDownloadStarted();

        void onDownloadProgressChanged(float progress);

        void onCompleted(MediaItem item);
    }

    public DefaultAudioPreparerTask(CompletionCallback callback) {
        mCallback = callback;
    }

    private void scheduleDownloadTransfer(MediaItem item) {
        Device device = DeviceManager.getInstance().getSandboxRtsDevice();
        Set<MediaEntity> entities = new HashSet<>();
        entities.add(item);
        TransferNotifier.getInstance().register(entities, device.getDeviceId());
        TransferManager transferManager = TransferManager.getInstance();
        // Creation runs inside a deferral that is always ended. If storage is short, mTransfer
        // stays null and the wait below is released at once.
        transferManager.beginDeferral();
        try {
            mTransfer = device.createTransfer(item);
        } catch (NotEnoughStorageException e) {
            e.printStackTrace();
            mSemaphore.countDown();
        }
        transferManager.endDeferral();
    }

    /**
     * Returns the distinct library items that share the item's global persistent id. On a null or
     * empty first result it reconciles the item and queries again. If reconciliation aborts, the
     * first result is returned, and the caller treats that as nothing found.
     */
    private List<MediaItem> validateMediaItemIsReconciled(MediaItem mediaItem) {
        MediaLibrary library = MediaLibrary.getInstance();

        List<MediaItem> items;

        MediaPropertyQuery query = MediaPropertyQuery.forGlobalPersistentId(mediaItem.getGlobalPersistentID());
        query.setDistinct(true);
        items = library.queryEntitiesQuietly(query);

        if (items == null || items.isEmpty()) {
            try {

                library.reconcileDevice("RTACloud", Arrays.asList(mediaItem), null, null, 4, null);
                items = library.queryEntitiesQuietly(query);

            } catch (AbortedException e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    @Override
    public void handleNotification(final String notification, Object oldValue, Object newValue) {
        if ("transfer.state.change" == notification) {

            Transfer transfer = (Transfer) newValue;
            MediaEntity mediaEntity = transfer.getMediaItem();
            String gpid = mediaEntity.getGlobalPersistentID();

            if (mGpid.compareTo(gpid) == 0) {
                // Only states 4, 5 and 6 end the wait, and only state 4 stores an item, so states
                // 5 or 6 make doInBackground return null. Other states leave the latch held.
                switch (transfer.getState()) {
                    case 4:
                        mTransferredItem = transfer.getLibraryItem();
                        // falls through: states 4, 5 and 6 all end the wait

                    case 5:
                    case 6: {
                        mSemaphore.countDown();
                        break;
                    }
                }
            }
        } else if ("transfer.progress" == notification) {
            Transfer transfer = (Transfer) newValue;
            MediaEntity mediaEntity = transfer.getMediaItem();
            String gpid = mediaEntity.getGlobalPersistentID();

            if (mGpid.compareTo(gpid) == 0) {
                mCallback.onDownloadProgressChanged(transfer.getDisplayProgress());
            }

        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so onCompleted never runs for
     * a cancelled task.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (mTransfer != null) {
            mTransfer.restart();
        }
    }

    @Override
    protected MediaItem doInBackground(Void... params) {
        MediaItem silentItem = RealTimesMediaItems.getSilentItem();
        List<MediaItem> items = validateMediaItemIsReconciled(silentItem);

        if (items == null || items.isEmpty()) {
            return null;
        }

        final MediaItem item = items.get(0);

        // A virtual item that already has a counterpart on the sandbox device needs no download.
        // Without a match the code falls through to the transfer.
        if (item.isVirtual()) {
            MediaItem matchedMediaItem = item.matchDevice(DeviceManager.getInstance().getSandboxRtsDevice().getDeviceId());
            if (matchedMediaItem != null) {
                return matchedMediaItem;
            }
        }

        if (isCancelled()) {
            return null;
        }

        NetworkMonitor monitor = NetworkMonitor.getInstance();

        if (!monitor.isConnected4()) {
            return null;
        }

        mGpid = item.getGlobalPersistentID();

        // This check comes before the observers are added, so a cancelled task returns before any
        // transfer is scheduled.
        if (isCancelled()) {
            return null;
        }

        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.addObserver(this, "transfer.progress");
        notificationCenter.addObserver(this, "transfer.state.change");

        try {
            mCallback.onDownloadStarted();
            scheduleDownloadTransfer(item);
            // Returns on release or after TIMEOUT_MS; an interrupt is printed and handled like a
            // finished wait.
            mSemaphore.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);

        } catch (InterruptedException e) {
            e.printStackTrace();

        }

        notificationCenter.removeObserver(this, "transfer.progress");
        notificationCenter.removeObserver(this, "transfer.state.change");

        if (isCancelled()) {
            return null;
        }

        if (mTransferredItem != null) {
            return mTransferredItem;
        }

        return null;
    }

    @Override
    protected void onPostExecute(MediaItem result) {
        // Not reached after a cancel. The result is null when no item was found, the connection
        // check failed, or the transfer ended without an item or timed out.
        mCallback.onCompleted(result);

        // Release
        mCallback = null;
    }
}
