/*
 * Base RecyclerView adapter that binds cursor rows to thumbnail views and leaves the actual load
 * to a subclass's createThumbnailTask. When loading is enabled, a bind queues a border task on a
 * six-thread pool and a ThumbnailLoadTask on a one-thread pool. The load task calls the subclass
 * and stores the returned Disposable on the holder. Each holder remembers its pending tasks and
 * disposable. When a holder is recycled, a recycler listener set on attach drops its queued tasks
 * and disposes its load. When loading is disabled, the subclass is called directly during the
 * bind.
 */
package app.gallery;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.SelectableThumbnailView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThumbnailCursorAdapter extends CursorAdapter2<ThumbnailCursorAdapter.ThumbnailViewHolder> implements AppLog {

    /**
     * Equality by thumbnail view lets a rebind find and remove a still-queued load for the same
     * view.
     */
    private class ThumbnailLoadTask implements Runnable {

        private final ThumbnailViewHolder holder;
        private final ThumbnailView thumbnail;
        private final Long itemId;
        private final ThumbnailView.ItemToken info;
        private final Object data;

        public ThumbnailLoadTask(
                ThumbnailViewHolder holder,
                ThumbnailView thumbnail,
                Long itemId,
                ThumbnailView.ItemToken info,
                Object data
        ) {
            this.holder = holder;
            this.thumbnail = thumbnail;
            this.itemId = itemId;
            this.info = info;
            this.data = data;
        }

        public boolean equals(Object o) {
            return (o instanceof ThumbnailLoadTask) && ((ThumbnailLoadTask) o).thumbnail == this.thumbnail;
        }

        public int hashCode() {
            int result;
            result = 65 + (thumbnail != null ? thumbnail.hashCode() : 0);
            return result;
        }

        public void run() {

            // A null token means always load; an inactive token stops the load before the subclass
            // is called.
            if (info != null && !info.isActive()) {
                return;
            }

            Disposable disposable =
                    createThumbnailTask(thumbnail, itemId, this.info, data);

            // Storing the disposable lets releaseHolder and the next bind dispose it.
            holder.setDisposable(disposable);

        }
    }

    /**
     * The item view must be both a View and a ThumbnailView; the constructor and getThumbnailView
     * both cast it.
     */
    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        public ThumbnailViewHolder(ThumbnailView view) {
            super((View) view);
        }

        SelectableThumbnailView.ThumbnailBorderTask imageTask;
        ThumbnailCursorAdapter.ThumbnailLoadTask loadTask;

        Disposable disposable;

        public SelectableThumbnailView.ThumbnailBorderTask getImageTask() {
            return imageTask;
        }

        public ThumbnailCursorAdapter.ThumbnailLoadTask getLoadTask() {
            return loadTask;
        }

        public Disposable getDisposable() {
            return disposable;
        }

        public ThumbnailView getThumbnailView() { return (ThumbnailView) itemView; }

        public void setImageTask(SelectableThumbnailView.ThumbnailBorderTask imageTask) {
            this.imageTask = imageTask;
        }

        public void setLoadTask(ThumbnailCursorAdapter.ThumbnailLoadTask loadTask) {
            this.loadTask = loadTask;
        }

        public void setDisposable(Disposable disposable) {
            this.disposable = disposable;
        }
    }

    private final Executor mainExecutor;
    private final Executor coverExecutor;
    private final Executor thumbExecutor;

    private final BlockingQueue<Runnable> mainQueue;
    private final BlockingQueue<Runnable> coverQueue;
    private final BlockingQueue<Runnable> thumbQueue;

    private final boolean loadEnabled;

    public ThumbnailCursorAdapter (Cursor cursor, boolean loadEnabled) {
        super(cursor);
        this.loadEnabled = loadEnabled;

        mainQueue = new LinkedBlockingQueue<>();
        // A single worker at priority 5 (half of MAX_PRIORITY, which is 10) runs the load tasks in
        // order. Every pool here lets idle threads end after 60 seconds.
        this.mainExecutor = new ThreadPoolExecutor(
                1, 1, 60L, TimeUnit.SECONDS,
                mainQueue,
                new PriorityThreadFactory(Thread.MAX_PRIORITY / 2));
        ((ThreadPoolExecutor) this.mainExecutor).allowCoreThreadTimeOut(true);

        coverQueue = new LinkedBlockingQueue<>();
        this.coverExecutor = new ThreadPoolExecutor(
                6, 6, 60L, TimeUnit.SECONDS,
                coverQueue,
                new PriorityThreadFactory(Thread.MAX_PRIORITY / 2)
        );
        ((ThreadPoolExecutor) this.coverExecutor).allowCoreThreadTimeOut(true);

        thumbQueue = new LinkedBlockingQueue<>();
        // Six workers at full priority 10 run the border tasks, so several of them run in parallel
        // and ahead of the loads in priority.
        this.thumbExecutor = new ThreadPoolExecutor(
                6, 6, 60L, TimeUnit.SECONDS,
                thumbQueue,
                new PriorityThreadFactory(Thread.MAX_PRIORITY)
        );
        ((ThreadPoolExecutor) this.thumbExecutor).allowCoreThreadTimeOut(true);
    }

    /**
     * Only queued work is cancelled: a running load task is not interrupted, but its disposable,
     * if already stored, is disposed.
     */
    private void releaseHolder(RecyclerView.ViewHolder holder) {
        if (holder instanceof ThumbnailViewHolder) {
            ThumbnailViewHolder holder1 = (ThumbnailViewHolder) holder;
            ThumbnailCursorAdapter.ThumbnailLoadTask loadTask =
                    holder1.getLoadTask();
            Disposable disposable = holder1.getDisposable();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
        }
            if (loadTask != null)
                mainQueue.remove(loadTask);

            SelectableThumbnailView.ThumbnailBorderTask task = holder1.getImageTask();
            if (task != null)
                thumbQueue.remove(task);
        }
    }

    /**
     * The default key is null; subclasses return a per-row object that is passed as data to
     * isLoadEnabled and createThumbnailTask.
     */
    protected Object getCursorKey(Cursor cursor) {
        return null;
    }

    public String getTitleAt(int position) {
        // A position outside the cursor, such as one equal to the row count, makes moveToPosition
        // fail and raises IllegalStateException.
        if (!cursor.moveToPosition(position))
            throw new IllegalStateException("couldn't move cursor to position " + position);

        return readItemType(cursor);
    }

    /**
     * Return true if the thumbnail load process described in the given parameters
     * should be enabled (otherwise, no thumbnail will be loaded).
     *
     * @param key       the key of row currently being processed
     * @param data      an arbitrary object that uniquely identifies the particular
     *                  thumbnail or object being loaded. This value will match the value returned
     *                  from getCursorKey().
     * @return true if the thumbnail load process should be enabled
     */
    protected boolean isLoadEnabled(Long key, Object data) {
        return loadEnabled;
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {

        ThumbnailView thumbnail = holder.getThumbnailView();
        if (thumbnail == null) {
            return;
        }

        Long itemId = getItemId(position);
        // The key is read from the cursor's current row.
        Object data = getCursorKey(cursor);
        // The subclass hook runs before the earlier disposable is handled and before any loading
        // starts.
        onPrepareHolder(holder, position);

        // The holder's previous disposable is passed to disposeAndNull before a new one is stored.
        RxUtils.disposeAndNull(holder.disposable);

        if (!isLoadEnabled(itemId, data)) {
            // With loading disabled, the subclass runs synchronously on the binding thread with a
            // null token.
            Disposable task = createThumbnailTask(thumbnail, itemId, null, data);
            holder.setDisposable(task);
        } else {
            // The view's token for this item id is checked later through isActive, before the load
            // starts.
            ThumbnailView.ItemToken info = thumbnail.getItemState(itemId);
            ThumbnailLoadTask loadTask = new ThumbnailLoadTask(holder, thumbnail, itemId, info, data);

            // The view's inner view must be a MediaBaseThumbnailView. It supplies the border task,
            // which may be null.
            MediaBaseThumbnailView view = ((MediaBaseThumbnailView) thumbnail.getThumbnailView());
            SelectableThumbnailView.ThumbnailBorderTask borderTask = view.getTouchCallback(holder);

            // Equal queued tasks for this view are removed first, so a fast rebind does not leave
            // an older load waiting.
            if (mainQueue.contains(loadTask))
                mainQueue.remove(loadTask);

            if (thumbQueue.contains(borderTask))
                thumbQueue.remove(borderTask);

            holder.setLoadTask(loadTask);
            holder.setImageTask(borderTask);

            // The border task is submitted before the load task and runs on its own pool.
            if (borderTask != null)
                thumbExecutor.execute(borderTask);

            mainExecutor.execute(loadTask);
        }
    }

    /**
     * Give the subclasses a chance to perform any extra work they need to
     * before letting the holder bind any data.
     *
     * @param holder   the ViewHolder being bound
     * @param position the position of the item to be displayed
     */
    protected void onPrepareHolder(ThumbnailCursorAdapter.ThumbnailViewHolder holder, int position) {
        return;
    }

    /**
     * Create a load task for the given thumbnail. Subclasses are supposed
     * to determine and return the appropriate type of task, compatible with
     * the given token.
     *
     * @param thumbnail the row of item to bind
     * @param itemId    the id of the item being loaded
     * @param data an arbitrary object that uniquely identifies the particular
     *             thumbnail being loaded. This value will match the value returned
     *             from getCursorKey().
     * @return the cancellable task
     */
    protected abstract Disposable createThumbnailTask(ThumbnailView thumbnail, Long itemId, ThumbnailView.ItemToken token, Object data);


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Recycled holders go through releaseHolder. The listener is cleared again on detach, so
        // the list stops calling into this adapter.
        recyclerView.setRecyclerListener(holder -> this.releaseHolder(holder));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.setRecyclerListener(null);
    }

    /**
     * Produces plain threads at one fixed priority for the pools above.
     */
    private static class PriorityThreadFactory implements ThreadFactory {
        private final int priority;
        public PriorityThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread toReturn = new Thread(r);
            toReturn.setPriority(priority);
            return toReturn;
        }
    }

}
