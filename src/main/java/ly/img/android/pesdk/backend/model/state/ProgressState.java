package ly.img.android.pesdk.backend.model.state;

import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.utils.RemoteConfigDefaults;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Holds the exporting and loading flags plus the progress value. Flag events are dispatched only
 * when a flag actually changes.
 */
public class ProgressState extends ImglyState {

    private AtomicBoolean exporting = new AtomicBoolean(false);
    private AtomicBoolean loading = new AtomicBoolean(false);
    private AtomicBoolean busy = new AtomicBoolean(false);

    private RemoteConfigDefaults progress = new RemoteConfigDefaults();


    private ThreadUtils.MainThreadTask progressTask = new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
            // No callback to notify.
        }
    };

    /**
     * Returns true if the current state is exporting.
     *
     * @return true if an export is running
     */
    public boolean isExporting() {
        return exporting.get();
    }

    /**
     * Returns true if the current state is loading.
     *
     * @return true if loading is running
     */
    public boolean isLoading() {
        return loading.get();
    }

    /**
     * Returns the current progress of exporting or loading.
     *
     * @return the current progress value
     */
    public float getProgress() {
        return progress.getValue();
    }

    public interface ProgressCallback {
    }

    /**
     * Call this to signal that an export process has finished.<br>
     * After this change you could check {@link #isExporting()} to observe the change of this state.
     */
    public synchronized void finishExport() {

        // compareAndSet turns a repeated finish into a no-op. Only the call that flips exporting
        // from true to false dispatches EXPORT_FINISH and resets the progress.
        if (exporting.compareAndSet(true, false)) {
            dispatchEvent("ProgressState.EXPORT_FINISH");
            // The reset happens only on a real transition, so an extra finishExport call never
            // clears progress.
            progress.reset();
        }
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        // The callback is not stored.
    }

    /**
     * Call this to signal that an export process has started.<br>
     * After this change you could check {@link #isExporting()} to observe the change of this state.
     */
    public void startExport() {
        // A second start while already exporting sees the flag set and dispatches nothing.
        if (exporting.compareAndSet(false, true)) {
            dispatchEvent("ProgressState.EXPORT_START");
        }
    }

    /**
     * Call this to signal that an loading process has finished.<br>
     * After this change you could check {@link #isLoading()} to observe the change of this state.
     */
    public void finishLoading() {
        // Same transition rule as finishExport: LOADING_FINISH is sent and progress reset only
        // when loading was set.
        if (loading.compareAndSet(true, false)) {
            dispatchEvent("ProgressState.LOADING_FINISH");
            progress.reset();
        }
    }

    /**
     * Call this to signal that an loading process has started.<br>
     * After this change you could check {@link #isLoading()} to observe the change of this state.
     */
    public void startLoading() {
        // Starting twice dispatches LOADING_START once.
        if (loading.compareAndSet(false, true)) {
            dispatchEvent("ProgressState.LOADING_START");
        }
    }


    /**
     * Use this method to update the progress status.
     *
     * @param identifier Getting transmitted with this change
     * @param progress   The processed amount
     * @param max        The maximum value of the progress, this is used to calculate the current progress
     */
    public void updateProgress(int identifier, int progress, int max) {
        // The int values widen to long and go through the export path, so this also dispatches
        // EXPORT_PROGRESS.
        updateExportProgress(identifier, progress, max);
    }

    /**
     * Use this method to update the progress status.
     *
     * @param identifier Getting transmitted with this change
     * @param processed  The processed amount
     * @param max        The maximum value of the progress, this is used to calculate the current progress
     */
    public void updateExportProgress(int identifier, long processed, long max) {
        progress.update(identifier, processed, max);
        // The event is sent on every update, whatever the exporting and loading flags are.
        dispatchEvent("ProgressState.EXPORT_PROGRESS");
    }

}
