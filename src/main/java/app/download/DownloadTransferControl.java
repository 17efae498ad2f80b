/*
 * Keeps the download transfer status in the Controller plugin's key-value store under one fixed
 * key, so getStatus, getStatusObservable and setStatus all share one value. A lazily created
 * single instance gives access to it. Until a status is stored, readers get Playing.
 */
package app.download;

import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.TransferControlStatus;

import io.reactivex.rxjava3.core.Observable;

public class DownloadTransferControl {

    private static DownloadTransferControl s_instance;

    protected DownloadTransferControl() {

    }

    public static DownloadTransferControl getInstance() {

        if (s_instance == null) {
            s_instance = new DownloadTransferControl();
        }

        return s_instance;
    }

    public TransferControlStatus getStatus() {
        return Controller.getInstance()
                .getPlugin()
                .getOrDefault("download_transfer_control_status_key",
                        TransferControlStatus.class,
                        TransferControlStatus.Playing);
    }

    /**
     * Uses the same key and Playing default as getStatus, but through getWithUpdates, so
     * subscribers see values that setStatus stores.
     */
    public Observable<TransferControlStatus> getStatusObservable() {
        return  Controller.getInstance()
                .getPlugin()
                .getWithUpdates("download_transfer_control_status_key",
                        TransferControlStatus.class,
                        TransferControlStatus.Playing);
    }

    public void setStatus(TransferControlStatus status) {
        Controller.getInstance()
                .getPlugin()
                .put("download_transfer_control_status_key", status);
    }
}
