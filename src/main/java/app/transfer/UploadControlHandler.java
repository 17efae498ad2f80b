/*
 * Upload counterpart of the download control handler: the same five intent types go to injected
 * stores instead of singletons. Pause and play set TransferControlStore's status, force-play sets
 * the forced-upload flag, the other force intent forces all pending uploads, and retry starts the
 * queue runner.
 */
package app.transfer;

import app.display.ScreenNavigator;
import com.gallavio.transfer.BwsForcePlayIntent;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.upload.PendingUploadRepository;

import io.reactivex.rxjava3.core.Observable;

import org.jetbrains.annotations.NotNull;

import transfer.ForcedUploadStore;
import transfer.IntentHandler;
import transfer.QueueRunner;
import transfer.TransferControlStore;

public class UploadControlHandler implements IntentHandler {

    protected final ScreenNavigator transferController;
    protected final QueueRunner retryHandler;
    private final TransferControlStore statusHandler;
    private final ForcedUploadStore connectionHandler;
    private final PendingUploadRepository uploadHandler;

    /**
     * The three stores are passed in rather than looked up, so dispatch acts only on these
     * instances.
     */
    public UploadControlHandler(
            ScreenNavigator transferController,
            QueueRunner retryHandler,
            TransferControlStore statusHandler,
            ForcedUploadStore connectionHandler,
            PendingUploadRepository uploadHandler) {
        this.transferController = transferController;
        this.retryHandler = retryHandler;
        this.statusHandler = statusHandler;
        this.connectionHandler = connectionHandler;
        this.uploadHandler = uploadHandler;
    }

    private Object dispatchSafe(Object intent) throws Exception {
        return dispatch(intent);
    }

    /**
     * An intent matching none of the five types is returned unchanged with no side effect.
     */
    private Object dispatch(Object intent) {
        if (intent instanceof PauseIntent) {
            statusHandler.setStatus(TransferControlStatus.Paused);
        } else if (intent instanceof PlayIntent) {
            statusHandler.setStatus(TransferControlStatus.Playing);
        } else if (intent instanceof ForcePlayIntent) {
            connectionHandler.setForcedUpload(true);
        } else if (intent instanceof BwsForcePlayIntent) {
            uploadHandler.forceAll();
        } else if (intent instanceof RetryIntent) {
            retryHandler.start();
        }
        return intent;
    }

    @NotNull
    @Override
    public Observable<Object> handle(@NotNull Object intent) {
        // fromCallable defers dispatch until subscription, and an exception thrown by a store
        // reaches the subscriber as onError rather than the caller of handle.
        return Observable.fromCallable(() -> dispatchSafe(intent));
    }
}
