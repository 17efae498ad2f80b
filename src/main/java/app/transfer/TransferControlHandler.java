/*
 * Applies a transfer control intent on the download side. Pause and play set
 * DownloadTransferControl's status, force-play sets the ForcedDownloadStore flag, the
 * bandwidth-style force intent marks all pending downloads forced, and retry starts the queue
 * runner. handle defers this work to subscription and emits the intent back.
 */
package app.transfer;

import app.display.ScreenNavigator;
import app.download.DownloadTransferControl;
import app.download.PendingDownloadStore;
import com.gallavio.dal.ForcedDownloadStore;
import com.gallavio.transfer.BwsForcePlayIntent;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferControlStatus;

import io.reactivex.rxjava3.core.Observable;

import org.jetbrains.annotations.NotNull;

import transfer.IntentHandler;
import transfer.QueueRunner;

public class TransferControlHandler implements IntentHandler {

    protected final ScreenNavigator transferController;
    private final QueueRunner retryHandler;
    private final PendingDownloadStore statusHandler;

    public TransferControlHandler(
            ScreenNavigator transferController,
            QueueRunner retryHandler,
            PendingDownloadStore statusHandler) {
        this.transferController = transferController;
        this.retryHandler = retryHandler;
        this.statusHandler = statusHandler;
    }

    /**
     * Exists to declare throws Exception for the fromCallable lambda.
     */
    private Object dispatchSafe(Object intent) throws Exception {
        return dispatch(intent);
    }

    /**
     * Tests the types in order and acts on the first match. Any other object passes through with
     * no effect and is still returned.
     */
    private Object dispatch(Object intent) {
        if (intent instanceof PauseIntent) {
            DownloadTransferControl.getInstance().setStatus(TransferControlStatus.Paused);
        } else if (intent instanceof PlayIntent) {
            DownloadTransferControl.getInstance().setStatus(TransferControlStatus.Playing);
        } else if (intent instanceof ForcePlayIntent) {
            ForcedDownloadStore.getInstance().setForcedDownload(true);
        } else if (intent instanceof BwsForcePlayIntent) {
            statusHandler.markAllForced();
        } else if (intent instanceof RetryIntent) {
            retryHandler.start();
        }
        return intent;
    }

    @NotNull
    @Override
    public Observable<Object> handle(@NotNull Object intent) {
        // Nothing happens until subscription. Each subscription applies the intent again, then
        // emits it once and completes.
        return Observable.fromCallable(() -> dispatchSafe(intent));
    }
}
