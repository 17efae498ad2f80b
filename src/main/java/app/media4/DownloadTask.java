/*
 * Base for downloads that schedule themselves on the DownloadManager singleton. isReadyToDownload
 * checks network and source-device state, requeue hands the task back to the scheduler, and
 * startTransfer gives each started download a sequential name before reporting its request to the
 * transfer.
 */
package app.media4;

import com.altarel.IMP.device.Device;

public abstract class DownloadTask extends TransferTask {
    /**
     * Shared by all download tasks and incremented only under the DownloadTask class lock in
     * startTransfer, so two starts never get the same number there.
     */
    protected static int downloadSequence;

    protected DownloadManager scheduler;

    protected long resumeOffset;

    public boolean isReadyToDownload() {
        // Если появляется интернет
        if (NetworkMonitor.getInstance().isConnected4() && transfer != null) {
            // While the transfer manager is shutting down, the task counts as ready without any
            // check of the source device.
            if (TransferManager.getInstance().isShuttingDown())
                return true;
            String deviceKey = transfer.getSourceDeviceId();
            Device device = DeviceManager.getInstance().getDeviceByKey(deviceKey);
            // Otherwise the source device must be known and in state 3; an unknown device key
            // gives false.
            if (device != null && device.getState() == 3)
                return true;
            RtLog2.verbose("RP-Transfer", "download waiting for cloud");
        } else {
            RtLog2.verbose("RP-Transfer", "download waiting for network");
        }
        // Если не сработало, то скачка ещё не готова
        return false;
    }

    protected DownloadTask() {
        // Each task is bound at construction to the scheduler that requeue later uses.
        scheduler = DownloadManager.getInstance();
    }

    public void requeue() {
        scheduler.queueDownload(this);
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void run() {
    }

    @Override
    public synchronized void startTransfer() {
        super.startTransfer();

        // Каждой скачкой своё имя
        synchronized (DownloadTask.class) {
            // The method's own lock is per instance, so the static counter needs the class lock
            // when tasks start on different threads; names run DL0, DL1 and so on in start order.
            name = "DL" + (downloadSequence++);
        }

        // Если трансфер существует
        if (transfer != null) {
            transfer.onRequest(label, url, requestHeaders);
        }
    }

    public void setResumeOffset(long offset) {
        resumeOffset = offset;
    }
}
