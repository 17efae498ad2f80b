/*
 * Base RecyclerView adapter for label lists that loads each label's cover off the main thread and
 * keeps the montage menu item in step with a plan setting. A bind schedules a LabelThumbnailTask
 * on a one-thread, low-priority executor. That task resolves the label's cover record and shows
 * any cached thumbnail. When more is needed and the network is not disconnected, it hands a
 * follow-up to a three-thread, high-priority cover executor. The follow-up either reads a local
 * provider path or fetches the cover remotely. Menu visibility comes from a BehaviorSubject fed by
 * the plan repository, and per-holder subscriptions are tracked so that rebinding and detaching
 * release them.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.collection.CollectionItemFactory;
import com.gallavio.client.collection.CollectionItemProperties;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.label.model.Boundary;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.ImageSize2;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import app.display.BaseScreen;
import app.display.LabelRemoteBitmapsProvider;
import app.network.LabelSapiManager;
import app.factory.ServiceProvider;
import app.network2.NetworkStatusObserver;
import com.gallavio.network.NetworkStatus;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import json.JsonObject;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class LabelsAdapter<VH extends RecyclerView.ViewHolder> extends CursorAdapter2<VH> {

    private static String visibilityErrorMessage() {
        return "error changing visibility of montage button";
    }

    /**
     * Error handler for montage visibility subscriptions; the log message is supplied lazily
     * through the method reference.
     */
    private static void logVisibilityError(Throwable throwable) throws Throwable {
        Logger.errorWithCause(
                "LabelsRVAdapter",
                LabelsAdapter::visibilityErrorMessage,
                throwable
        );
    }

    /**
     * Creates plain threads at a fixed priority, so the label executor runs at minimum priority
     * and the cover executor at maximum.
     */
    protected static class LabelThreadFactory implements ThreadFactory {

        private final int priority;

        public LabelThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(priority);
            return thread;
        }
    }

    private boolean isMontage(BaseSource source1) {
        // A source counts as a montage only when its id equals 2048. This limits when
        // LabelThumbnailTask.run picks the preview path.
        return source1.getId() == 2048;
    }

    protected final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Holds each holder's current montage visibility subscription, so a rebind can dispose the
     * previous one.
     */
    private final Map<ItemViewHolder, Disposable> montageSubscriptions = new HashMap<>();

    /**
     * Starts at false and replays its latest value to each new subscriber, so a menu bound later
     * still gets the current visibility at once.
     */
    protected final BehaviorSubject<Boolean> visibilitySubject =
            BehaviorSubject.createDefault(false);

    protected BaseSource source;

    protected BaseScreen host;

    protected LabelsViewController settings;

    protected final Executor executor;

    protected final BlockingQueue<Runnable> queue;
    protected final BlockingQueue<Runnable> coverQueue;

    protected final Executor coverExecutor;

    public LabelsAdapter(
            @NonNull BaseSource source,
            @NonNull BaseScreen host,
            @NonNull LabelsViewController settings
    ) {
        super(null);
        this.source = source;
        this.host = host;
        this.settings = settings;

        queue = new LinkedBlockingQueue<>();
        // One worker thread over an unbounded queue, so label tasks run strictly in submission
        // order. Allowing core timeout lets the idle thread end after 60 seconds.
        this.executor = new ThreadPoolExecutor(
                1, 1, 60L, TimeUnit.SECONDS,
                queue,
                new LabelThreadFactory(Thread.MIN_PRIORITY)
        );
        ((ThreadPoolExecutor) this.executor).allowCoreThreadTimeOut(true);

        coverQueue = new LinkedBlockingQueue<>();
        // Three workers run the follow-up cover tasks apart from the label queue, so a slow cover
        // does not delay later labels. Idle threads here also end after 60 seconds.
        this.coverExecutor = new ThreadPoolExecutor(
                3, 3, 60L, TimeUnit.SECONDS,
                coverQueue,
                new LabelThreadFactory(Thread.MAX_PRIORITY)
        );
        ((ThreadPoolExecutor) this.coverExecutor).allowCoreThreadTimeOut(true);

        // Stable ids let RecyclerView keep holders matched to items across data changes.
        setHasStableIds(true);

        // startWithItem emits false before the repository answers, and distinctUntilChanged drops
        // repeated values, so the subject changes only on real toggles. Observing on the main
        // thread keeps the later setVisible calls on the UI thread.
        ServiceProvider.createPlanRepository()
                .isMontagesActive()
                .startWithItem(false)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(visibilitySubject::onNext, RxUtils.logError);

    }

    protected void scheduleLoad(LabelsAdapter<VH>.LabelThumbnailTask labelTask) {
        // Task equality is by thumbnail view, so this drops a still-queued load for the same view.
        // For example, a view bound to position 3 and then to 10 before the worker reaches it
        // loads only 10. A task that is already running is not stopped.
        queue.remove(labelTask);
        executor.execute(labelTask);
    }

    protected CompositeDisposable getSubscriptions() {
        return subscriptions;
    }

    public LabelsViewController getSettings() {
        return settings;
    }

    /**
     * Fallback used when the label has no local cover record; subclasses may replace the remote
     * fetch.
     */
    protected Runnable createLabelTask(Label label, ThumbnailView thumbnail, ThumbnailView.ItemToken token) {
        return new CoverLoadTask(label, thumbnail, token);
    }

    /**
     * Follows the same flow as LabelThumbnailTask but wants the PREVIEW kind. It routes the
     * no-record fallback through the adapter's createLabelTask, so subclass overrides apply.
     */
    public class PreviewLabelTask extends LabelThumbnailTask {

        public PreviewLabelTask(ThumbnailView view, Label label, ThumbnailView.ItemToken request, int position) {
            super(view, label, request, position);
        }

        @Override
        protected Runnable createTask(ThumbnailView thumbnail, ThumbnailView.ItemToken token) {
            return createLabelTask(label, thumbnail, token);
        }

        @Override
        protected ThumbnailsProvider.ThumbnailInfo.Kind getKind() {
            return ThumbnailsProvider.ThumbnailInfo.Kind.PREVIEW;
        }
    }

    /**
     * Follow-up run on the cover executor when a local cover record exists. It asks a
     * ThumbnailsProvider for the record's preview or thumbnail path and sets that path on the
     * view.
     */
    protected class ProviderThumbnailTask implements Runnable {

        private final ThumbnailView view;
        private final ThumbnailView.ItemToken request;
        private final Record coverItemTuple;
        private final boolean useSecondary;
        private final BaseSource source;

        public ProviderThumbnailTask(
                ThumbnailView thumbnail,
                ThumbnailView.ItemToken request,
                Record coverItemTuple,
                boolean useSecondary,
                BaseSource source
        ) {
            this.view = thumbnail;
            this.request = request;
            this.coverItemTuple = coverItemTuple;
            this.useSecondary = useSecondary;
            this.source = source;
        }

        private void loadInto(ThumbnailView view, ThumbnailView.ItemToken request, Record tuple) {

            ThumbnailsProvider provider = new ThumbnailsProvider(
                    source.getSyncParams(),
                    source.getCache(),
                    Controller.getInstance()
            );

            Table table = source.getMetadataTable();
            // useSecondary picks the preview path; LabelThumbnailTask sets it only for montage
            // sources that load the PREVIEW kind.
            String file = useSecondary ?
                    provider.getPreviewPath(tuple, table) :
                    provider.getThumbnailPath(tuple, table);

            view.setThumbnailPath(file, request);
        }

        @Override
        public void run() {
            // A null token makes the load unconditional; otherwise an inactive token skips the
            // work.
            if (request == null || request.isActive()) {
                loadInto(view, request, coverItemTuple);
            }
        }
    }

    public class LabelThumbnailTask implements Runnable {

        protected final ThumbnailView view;
        protected final Label label;
        protected final ThumbnailView.ItemToken request;
        protected final int position;

        public LabelThumbnailTask(
                ThumbnailView view,
                Label label,
                ThumbnailView.ItemToken request, int position
        ) {
            this.view = view;
            this.label = label;
            this.request = request;
            this.position = position;
        }

        /**
         * With no cover record the label-specific remote task is used; otherwise the provider path
         * lookup is used.
         */
        private Runnable chooseTask(
                ThumbnailView view,
                ThumbnailView.ItemToken request,
                Record tuple,
                boolean useSecondary,
                BaseSource source) {

            return tuple == null ?
                    createTask(view, request) :
                    new ProviderThumbnailTask(view, request, tuple, useSecondary, source);
        }

        /**
         * Returns false only when the wanted thumbnail kind exists on disk and was shown.
         * Otherwise it returns true, meaning a follow-up cover task should still be considered.
         */
        protected boolean loadThumbnail(ThumbnailView view, ThumbnailView.ItemToken request, Record tuple, BaseSource source) {

            // Binding and selection state are applied only when there is a record and a live
            // token. Without them nothing is shown and the caller decides on a follow-up.
            if (tuple != null && (request == null || request.isActive())) {
                view.bindThumbnail(tuple, source);

                if (!isSelectionDisabled()) {
                    view.setItemSelected(isSelected(label.getId()));
                }
            } else {
                return true;
            }

            // Check the validity of the thumbnail and display it
            ThumbnailsProvider provider = new ThumbnailsProvider(source, Controller.getInstance());
            ThumbnailsProvider.ThumbnailInfo info;
            try {
                // Blocks the label worker until the first thumbnail info for the view's size
                // arrives. An error is logged and treated as no info.
                info =
                        provider.
                                observeThumbnailsForSize(
                                        tuple,
                                        source,
                                        new ImageSize2(view.getThumbWidth(), view.getThumbHeight()))
                                .firstElement()
                                .blockingGet();
            } catch (Exception e) {
                Logger.errorWithCause("LabelsRVAdapter", () -> "Error while retrieving thumbnail for item", e);
                info = null;
            }

            if (info == null) {
                return true;
            }

            // A cover boundary, when present, limits the view to that region of the image.
            if (label.getCover() != null) {
                Boundary boundary = label.getCover().getBoundary();

                if (boundary != null) {
                    view.setThumbRange(boundary.getUpperleft(), boundary.getLowerright());
                }
            }

            ThumbnailsProvider.ThumbnailInfo.Kind kind = getKind();

            // Display the correct thumbnail
            if (info.hasPath(kind)
                    && new File(info.getPath(kind)).exists()) {
                // Use the desired thumbnail
                view.setThumbnailPath(info.getPath(kind), request);
                // The wanted kind is on disk, so no follow-up load is needed.
                return false;
            }

            // Use the best available thumbnail
            view.setThumbnailPath(info.getBestPath(), request);

            // Only the best available path was shown, so the caller may schedule a better cover.
            return true;
        }

        protected Runnable createTask(ThumbnailView view, ThumbnailView.ItemToken request) {
            return new CoverLoadTask(label, view, request);
        }

        protected ThumbnailsProvider.ThumbnailInfo.Kind getKind() {
            return ThumbnailsProvider.ThumbnailInfo.Kind.THUMBNAIL;
        }

        /**
         * Two tasks are equal when they target the same view instance; the queue removal in
         * scheduleLoad relies on this.
         */
        public boolean equals(Object o) {
            return (o instanceof LabelsAdapter<?>.LabelThumbnailTask)
                    && ((LabelsAdapter<?>.LabelThumbnailTask) o).view == view;
        }

        public int hashCode() {
            int result;
            // The hash follows the same view, keeping it consistent with equals; a null view
            // hashes to 65.
            result = 65 + (view != null ? view.hashCode() : 0);
            return result;
        }

        public void run() {
            if (request == null || request.isActive()) {

                // The cover source comes from the controller's labels for this label, not from the
                // adapter's source field.
                BaseSource source = Controller.getInstance().getLabels()
                        .getLabelIcon(Controller.getInstance().getTaskQueue(), label);

                Record tuple = label.getCoverItemTuple(source);

                boolean status = loadThumbnail(view, request, tuple, source);

                // Follow-ups are skipped while the network is reported as disconnected. The token
                // is checked again because the blocking lookup above may have taken a while.
                if (status && NetworkStatusObserver.getInstance().getStatus() != NetworkStatus.DISCONNECTED) {

                    if (request == null || request.isActive()) {
                        // Example: a montage source with the PREVIEW kind gives useSecondary true,
                        // while the THUMBNAIL kind on the same source gives false.
                        boolean useSecondary =
                                isMontage(source)
                                        && getKind() == ThumbnailsProvider.ThumbnailInfo.Kind.PREVIEW;

                        Runnable task =
                                chooseTask(view, request, tuple, useSecondary, source);

                        coverExecutor.execute(task);
                    }
                }
            }
        }
    }

    /**
     * Subclasses return true to leave the views' selection state untouched during binding.
     */
    protected boolean isSelectionDisabled() {
        return false;
    }

    /**
     * Passed unchanged to LabelsMenuProvider; subclasses override it to change the popup.
     */
    protected int getLoadMode() {
        return 0;
    }

    protected void bindMenu(
            Label label,
            ItemViewHolder holder,
            boolean showCover,
            boolean playable
    ) {
        // Builds the label's popup into the holder's menu view, so holder.menu must be set for
        // rows that show the menu.
        new LabelsMenuProvider(getContext(), label, settings, showCover, playable)
                .showLabelPopup(holder.menu, label.getLabelType(), getLoadMode());

        MenuItem playMontage =
                holder.menu.getMenu().findItem(R.id.menu_label_play_montage);

        // The holder's earlier subscription is removed, so rebinds do not pile them up.
        Disposable previous = montageSubscriptions.remove(holder);
        if (previous != null) {
            getSubscriptions().remove(previous);
        }
        // Subscribing sets the item's visibility right away from the subject's latest value, then
        // again on every change. The subscription is tracked both per holder and in the composite.
        if (playMontage != null) {
            Disposable montage = visibilitySubject
                    .subscribe(
                            playMontage::setVisible,
                            LabelsAdapter::logVisibilityError
                    );
            montageSubscriptions.put(holder, montage);
            getSubscriptions().add(montage);
        }
    }

    protected Context getContext() {
        // The host must be a Context, otherwise this cast throws ClassCastException.
        return (Context) host;
    }

    /**
     * Fetches the cover image remotely through a newly built Sapi manager and shows it on a bitmap
     * view. Being a static class, it touches no adapter state.
     */
    static class CoverBitmapTask implements Runnable {

        private final Label label;
        private final ThumbnailBitmapView view;
        private final ThumbnailView.ItemToken request;

        public CoverBitmapTask(Label label, ThumbnailBitmapView thumbnail, ThumbnailView.ItemToken request) {
            this.label = label;
            this.view = thumbnail;
            this.request = request;
        }

        private LabelRemoteBitmapsProvider createSource() {

            Configuration configuration = Controller.getInstance().getConfiguration();
            SapiHandler handler = new SapiHandler(configuration, configuration.buildSyncConfig());

            SapiSyncSettings settings = new SapiSyncSettings(configuration);
            LabelSapiManager manager = new LabelSapiManager(handler, settings);

            return new LabelRemoteBitmapsProvider(manager);
        }

        public void run() {

            // A guid is sent only for labels whose origin is SHARED; other labels pass null.
            String guid = Labels.Origin.SHARED.toString().equals(label.getOrigin()) ?
                    label.getGuid() : null;

            Bitmap cover = createSource().getCover(label.getCoverId(), guid);
            // A null bitmap leaves the view unchanged.
            if (cover != null) {
                view.showBitmap(cover, request);
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // clear disposes every tracked subscription; emptying the map then stops it holding
        // holders from the detached list.
        getSubscriptions().clear();
        montageSubscriptions.clear();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Fallback that fetches the cover item's metadata remotely and attaches it to the view as a
     * CollectionItem.
     */
    private static class CoverLoadTask implements Runnable {

        private final Label label;
        private final ThumbnailView view;
        private final ThumbnailView.ItemToken request;

        public CoverLoadTask(Label label, ThumbnailView thumbnail, ThumbnailView.ItemToken request) {
            this.label = label;
            this.view = thumbnail;
            this.request = request;
        }

        private CollectionItem fetchCollection() {

            String guid = Labels.Origin.SHARED.toString().equals(label.getOrigin()) ?
                    label.getGuid() : null;

            Configuration configuration = Controller.getInstance().getConfiguration();
            SapiHandler handler = new SapiHandler(configuration, configuration.buildSyncConfig());

            SapiSyncSettings settings = new SapiSyncSettings(configuration);
            LabelSapiManager manager = new LabelSapiManager(handler, settings);

            // Requests the cover id's item with the standard property names and the shared-label
            // guid, if there is one.
            JsonObject item =
                    manager
                            .saveItem(
                                    label.getCoverId(),
                                    CollectionItemProperties.propertyNames,
                                    guid
                            );

            // No response yields null, and run then leaves the view unchanged.
            return item != null ? CollectionItemFactory.create(item) : null;
        }

        @Override
        public void run() {
            CollectionItem cover = fetchCollection();
            if (cover != null) view.attachItemHandle(cover, request);
        }
    }
}
