/*
 * Keeps one collection cell's download mark in step with the download monitor. The constructor
 * subscribes to download status change messages on the bus, and each message recomputes the mark
 * for whatever item the cell currently shows.
 */
package app.gallery;

import com.gallavio.client.collection.ItemInfo;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.bus.BusMessage;

import app.bus.Bus;
import app.bus.MessageHandler;

public class DownloadMarkUpdater implements MessageHandler {

    private final CollectionRecyclerAdapter.CollectionViewHolder presenter;
    private final DownloadMonitor downloadMonitor;

    public DownloadMarkUpdater(
            CollectionRecyclerAdapter.CollectionViewHolder presenter) {
        this.presenter = presenter;
        this.downloadMonitor = DownloadMonitor.getInstance();

        Bus.register(DownloadMonitor.DownloadsStatusChangedMessage.class, this);
    }

    /**
     * Started takes priority over scheduled, so an item that is both started and scheduled shows
     * DOWNLOADING. A cell with no item info is left untouched.
     */
    public void refreshDownloadMark() {
        ItemInfo info = presenter.getInfo();
        if (info != null) {
            ThumbnailView.DownloadMarkStatus status = ThumbnailView.DownloadMarkStatus.NONE;
            if (downloadMonitor.isStarted(info)) {
                // Download in progress
                status = ThumbnailView.DownloadMarkStatus.DOWNLOADING;
            } else if (downloadMonitor.isScheduled(info)) {
                status = ThumbnailView.DownloadMarkStatus.SCHEDULED_FOR_DOWNLOAD;
            }
            presenter.getView().setMarkStatus(status);
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        refreshDownloadMark();
    }

    /**
     * Returning false asks the bus not to deliver this handler's messages on a separate thread.
     */
    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
