/*
 * Shows an ItemCollection in a RecyclerView and loads each cell's thumbnail on a background pool.
 * Attaching starts an AsyncTask that loads the collection; until its onPostExecute sets
 * currentCollection the adapter reports no items, and afterwards counts, ids and view types come
 * from that collection. Binding sets up the cell on the UI thread, then queues a ThumbnailLoadTask
 * on a six-thread low-priority executor whose queue the recycler listener also uses to drop a
 * recycled holder's pending task. Detaching shuts the executor down and the next attach builds a
 * new one.
 */
package app.gallery;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.display.BaseScreen;

import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.android.activities.view.ThumbnailLoader;
import com.gallavio.client.collection.CollectionLoadListener;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.collection.ItemInfo;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.collection.SelectionModel;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Logger;

import views.RangeUtils;

import media.plugin.MediaTypePlugin;
import media.plugin.MediaTypePluginManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Simple class which shows an {@link ItemCollection} on a {@link RecyclerView} containing item
 * information and thumbnails.
 */
public class CollectionRecyclerAdapter extends RecyclerView.Adapter<CollectionRecyclerAdapter.CollectionViewHolder> {

    private SelectionModel selectionListener;
    private CollectionLoadListener loadListener;

    private final BaseScreen provider;
    private ThreadPoolExecutor executor;
    private final BlockingQueue<Runnable> taskQueue;
    /**
     * The collection to load; the adapter reads items from it only through currentCollection after
     * a load finishes.
     */
    private ItemCollection collection;
    /**
     * Null until the first load completes, so every item query gives an empty or default answer
     * before then; it is set even when the load returned an error result.
     */
    private ItemCollection currentCollection;
    private final ThumbnailsGridView.LayoutType layoutType;
    /**
     * Set on attach; updateItemLayout reads its measured width, so Mosaic binding needs the
     * adapter to be attached first.
     */
    private RecyclerView recyclerView;
    // used to calculate item sizes
    private int columnCount;


    public CollectionRecyclerAdapter(
        BaseScreen provider,
        ThumbnailsGridView.LayoutType layoutType,
        ItemCollection collection,
        int columnCount) {
        this.provider = provider;
        this.collection = collection;
        this.layoutType = layoutType;
        this.taskQueue = new LinkedBlockingQueue<>();
        this.executor = newExecutor();
        this.columnCount = columnCount;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return currentCollection != null ? currentCollection.getItemsCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The item's start time serves as the stable id requested in the constructor, letting
        // RecyclerView match rows across notifyDataSetChanged calls.
        return currentCollection != null ? currentCollection.getItemData(position)
            .getStartTime() : super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the view type; onCreateViewHolder and ThumbnailLoadTask turn it back
        // into a ViewType with ViewTypes.toViewType.
        return currentCollection != null ? currentCollection.getItemViewType(position).ordinal() :
            super.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // A previous detach shut the executor down, and a shut-down ThreadPoolExecutor rejects new
        // tasks, so a fresh one is built around the same queue.
        if (executor.isShutdown()) {
            executor = newExecutor();
        }
        // Each attach reloads the collection and reports the start to the load listener.
        loadCollectionAsync(collection);
        // Pending thumbnail work is dropped from the queue whenever a holder is recycled.
        recyclerView.setRecyclerListener(this::recycleHolder);
    }

    private ThreadPoolExecutor newExecutor() {
        // Six core and six maximum threads, so the pool never grows past six; extra tasks wait in
        // the unbounded shared queue in arrival order.
        return new ThreadPoolExecutor(6, 6, 0,
            TimeUnit.MILLISECONDS, taskQueue,
            new PriorityThreadFactory(Thread.MIN_PRIORITY));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // shutdown lets queued and running tasks finish but accepts no new ones;
        // onAttachedToRecyclerView replaces the executor when it is needed again.
        executor.shutdown();
    }

    @Override
    public void onBindViewHolder(CollectionViewHolder holder, int position) {
        ThumbnailBitmapView view = holder.getView();
        if (view == null) {
            return;
        }

        // The item token is looked up by this position's stable id and handed to the load task
        // below.
        final ThumbnailView.ItemToken itemToken = view.getItemState(getItemId(position));
        updateItemLayout(holder, position);

        view.setOnClickListener(() -> notifyItemSelected(position, view));
        view.setOnLongClickListener(() -> notifyItemLongSelected(position, view));
        // Requires a selection listener: setSelectionListener must be called before any row is
        // bound.
        view.setItemSelected(selectionListener.isSelected(position));
        holder.setInfo(this.currentCollection.getItemData(position));
        holder.getListener().refreshDownloadMark();
        // A holder still carrying a task for the same position keeps that load; recycleHolder
        // clears the task, so a recycled holder gets a new one on its next bind.
        if (holder.getLoadTask() != null && holder.getLoadTask().position == position) {
            return;
        }
        // The task captures currentCollection as of this bind, so a later reload does not change
        // which collection it reads.
        ThumbnailLoadTask newLoadTask =
            new ThumbnailLoadTask(this.currentCollection, itemToken, view,
                holder.getListener(), holder.getItemViewType(), position);
        holder.setLoadTask(newLoadTask);
        executor.execute(newLoadTask);
    }

    private void updateItemLayout(CollectionViewHolder holder, int position) {
        if (layoutType.equals(ThumbnailsGridView.LayoutType.Mosaic)) {
            double ratio = getAspectRatio(position);
            int contentWidth = recyclerView.getMeasuredWidth();
            int columnWidth = contentWidth / columnCount;
            // Example: measured width 1080 with 3 columns gives columnWidth 360; a ratio of 1.5
            // gives height 240, while a ratio of 0 or the -1 returned before loading gives a 360
            // square.
            double targetHeight = ratio > 0.0 ? columnWidth / ratio : columnWidth;
            holder.itemView.setLayoutParams(
                new StaggeredGridLayoutManager.LayoutParams(columnWidth, (int) targetHeight));
        }
    }

    private double getAspectRatio(int position) {
        // The score is used as width over height; -1 marks that no collection is loaded yet.
        return this.currentCollection != null ? this.currentCollection.getItemScore(position) : -1.0D;
    }

    private void recycleHolder(RecyclerView.ViewHolder holder) {
        if (holder instanceof CollectionViewHolder) {
            ThumbnailLoadTask task = ((CollectionViewHolder) holder).getLoadTask();
            if (task != null) {
                // Only a task still waiting in the queue is removed; one that has started keeps
                // running.
                taskQueue.remove(task);
                ((CollectionViewHolder) holder).setLoadTask(null);
            }
        }
    }

    private void notifyItemSelected(int position, ThumbnailBitmapView view) {
        if (this.selectionListener != null) {
            // Clicks are ignored while no selection listener is set; long clicks go to selectItem
            // instead of onItemClick.
            this.selectionListener.onItemClick(position, view);
        }
    }

    private void notifyItemLongSelected(int position, ThumbnailBitmapView view) {
        if (this.selectionListener != null) {
            this.selectionListener.selectItem(position, view);
        }
    }

    /**
     * Loads the given collection off the UI thread; onLoadStarted fires on the UI thread before
     * the load, then onLoadCompleted and the data refresh after it.
     */
    private void loadCollectionAsync(final ItemCollection collection) {
        AsyncTask<Object, Object,
            LoadCollectionResult> task = new AsyncTask<Object, Object, LoadCollectionResult>() {

            @Override
            protected void onPreExecute() {
                if (loadListener != null) {
                    loadListener.onLoadStarted();
                }
            }

            @Override
            protected LoadCollectionResult doInBackground(Object... params) {
                try {
                    return collection.load();
                } catch (Exception e) {
                    if (Logger.isLoggable(0)) {
                        Logger.errorWithCause("CollectionRVAdapter", "Cannot load the collection",
                            e);
                    }
                    // A failing load is logged and turned into an Error result with the
                    // collection_load_error code, so onPostExecute still runs and the listener
                    // learns the load ended.
                    return new LoadCollectionResult(LoadCollectionResult.Status.Error,
                        "collection_load_error");
                }
            }

            @Override
            protected void onPostExecute(LoadCollectionResult loadResult) {
                // Published even for an error result, so the adapter then shows whatever items the
                // collection reports.
                currentCollection = collection;
                if (loadListener != null) {
                    loadListener.onLoadCompleted(loadResult);
                }
                notifyDataSetChanged();
            }
        };
        task.execute();
    }

    /**
     * Thumbnail loading, run on the adapter's low-priority executor.
     */
    private static class ThumbnailLoadTask implements Runnable {

        final ItemCollection collection;
        final ThumbnailView.ItemToken thumbnail;
        final ThumbnailBitmapView view;
        final int viewType;
        final DownloadMarkUpdater listener;
        final int position;

        public ThumbnailLoadTask(ItemCollection collection, ThumbnailView.ItemToken thumbnail,
            ThumbnailBitmapView view,
            DownloadMarkUpdater listener, int viewType, int position) {
            this.collection = collection;
            this.view = view;
            this.listener = listener;
            this.thumbnail = thumbnail;
            this.viewType = viewType;
            this.position = position;
        }

        private boolean needsThumbnail(int type) {
            final MediaTypePlugin plugin = MediaTypePluginManager.getPlugin(ViewTypes.toViewType(type).getMediaType());
            return plugin.canDelete();
        }

        private boolean isFileOrAudio(int type) {
            return ViewTypes.ViewType.FILE.ordinal() == type || ViewTypes.ViewType.AUDIO.ordinal() == type;
        }

        @Override public void run() {
            // File and audio items get the item thumbnail and a download-mark refresh; separately,
            // any type whose plugin returns true from canDelete also gets the tag-and-key
            // thumbnail, so one item can receive both.
            if (isFileOrAudio(viewType)) {
                ThumbnailLoader.showItemThumbnail(view, thumbnail, collection.getItem(position));
                listener.refreshDownloadMark();
            }
            if (needsThumbnail(viewType)) {
                ThumbnailLoader.showThumbnail(view, thumbnail, collection.getItemTag(position),
                    collection.getItemKey(position));
            }
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory {

        private final int priority;

        public PriorityThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // newExecutor passes Thread.MIN_PRIORITY, so thumbnail work runs at the lowest Java
            // thread priority.
            thread.setPriority(priority);
            return thread;
        }
    }

    public static class CollectionViewHolder extends RecyclerView.ViewHolder {

        final ThumbnailBitmapView view;
        /**
         * The task last queued for this holder, or null after recycling; onBindViewHolder compares
         * its position to skip repeat loads.
         */
        ThumbnailLoadTask loadTask;
        /**
         * Set once in onCreateViewHolder to an updater bound to this holder.
         */
        DownloadMarkUpdater listener;
        ItemInfo info;

        public CollectionViewHolder(ThumbnailBitmapView view) {
            super((View) view);
            this.view = view;
        }

        public ThumbnailLoadTask getLoadTask() {
            return loadTask;
        }

        public DownloadMarkUpdater getListener() {
            return listener;
        }

        public ItemInfo getInfo() {
            return info;
        }

        public ThumbnailBitmapView getView() {
            return view;
        }

        public void setLoadTask(ThumbnailLoadTask loadTask) {
            this.loadTask = loadTask;
        }

        public void setListener(DownloadMarkUpdater listener) {
            this.listener = listener;
        }

        public void setInfo(ItemInfo info) {
            this.info = info;
        }
    }

    private ThumbnailBitmapView getViewForLayout(RangeUtils streamChoice) {
        // List uses the list view, Mosaic the large view, and every other layout type the grid
        // view.
        switch (layoutType) {
            case List:
                return (ThumbnailBitmapView) streamChoice.getListView();
            case Mosaic:
                return (ThumbnailBitmapView) streamChoice.getLargeView();
            default:
                return (ThumbnailBitmapView) streamChoice.getGridView();
        }
    }

    /**
     * Reloads the current collection on a background thread, then reloads the adapter UI.
     *
     * Does not notify listeners that loading started.
     */
    public void reloadCollection() {
        AsyncTask<Object, Object, LoadCollectionResult> task =
            new AsyncTask<Object, Object, LoadCollectionResult>() {

                @Override protected void onPreExecute() {
                }

                private String errorMessage() {
                    return "Cannot load the collection";
                }

                @Override protected LoadCollectionResult doInBackground(Object... params) {
                    try {
                        // Reloads the collection field; errors are handled as in
                        // loadCollectionAsync, except that the log message is built only when
                        // logging is enabled.
                        return collection.load();
                    } catch (Exception e) {
                        if (Logger.isLoggable(0)) {
                            Logger.errorWithCause("CollectionRVAdapter", this::errorMessage, e);
                        }
                        return new LoadCollectionResult(LoadCollectionResult.Status.Error,
                            "collection_load_error");
                    }
                }

                @Override protected void onPostExecute(LoadCollectionResult loadResult) {
                    currentCollection = collection;
                    if (loadListener != null) {
                        loadListener.onLoadCompleted(loadResult);
                    }
                    notifyDataSetChanged();
                }
            };
        task.execute();
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type integer is an enum ordinal, turned back into its ViewType to pick the
        // media type's view provider.
        RangeUtils streams = MediaTypePluginManager.createStreamProvider(provider).forMediaType(ViewTypes.toViewType(viewType).getMediaType());

        ThumbnailBitmapView thisView = getViewForLayout(streams);

        CollectionViewHolder newHolder = new CollectionViewHolder(thisView);
        // The download-mark updater stays tied to this holder; binds only call refreshDownloadMark
        // on it.
        newHolder.setListener(new DownloadMarkUpdater(newHolder));
        return newHolder;
    }

    public void setColumnCount(int columnCount) {
        // Takes effect on the next bind; rows already laid out keep their size until rebound.
        this.columnCount = columnCount;
    }

    public CollectionRecyclerAdapter setSelectionListener(
        SelectionModel selectionListener) {
        this.selectionListener = selectionListener;
        // Returns this so the setters can be chained.
        return this;
    }

    public CollectionRecyclerAdapter setLoadListener(CollectionLoadListener listener) {
        this.loadListener = listener;
        return this;
    }
}
