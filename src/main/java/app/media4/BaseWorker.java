/*
 * Abstract closeable worker that holds an Android context and one optional listener, and lets
 * subclasses hand a finished Device to whatever listener is set at that moment through
 * notifyDevice. The listener is read and written under a private lock. onStart, onStop and close
 * do nothing here and exist for subclasses to override.
 */
package app.media4;

import android.content.Context;

import androidx.annotation.NonNull;

import com.altarel.IMP.device.Device;

import java.io.Closeable;
import java.io.IOException;

/*
    Closeable base with a listener that is notified with a device.
 */
public abstract class BaseWorker implements Closeable
{
    public interface WorkerListener {
        void onFinished(@NonNull BaseWorker worker, @NonNull Device result);
    }

    public BaseWorker(@NonNull Context context) {
        mContext = context;
    }

    public final @NonNull Context getContext() {
        return mContext;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Reads the listener once through the locked getter, so a listener cleared from another thread
     * is either called or skipped but never dereferenced as null. The callback itself runs outside
     * the lock.
     */
    protected void notifyDevice(@NonNull Device lib) {
        WorkerListener listener = getListener();
        if (listener != null) {
            listener.onFinished(this, lib);
        }
    }

    public final void setListener(WorkerListener listener) {
        synchronized (mLock) {
            mListener = listener;
        }
    }

    public final WorkerListener getListener() {
        synchronized (mLock) {
            return mListener;
        }
    }

    @Override
    public void close() throws IOException
    {
    }

    private final Context mContext;

    // the listener needs to be accessed under lock
    private final Object mLock = new Object();
    private WorkerListener mListener;
}
