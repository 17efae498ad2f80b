/*
 * Base for thumbnail grids backed by the family source taken from the controller's task queue. It
 * subscribes a message receiver to metadata bus messages so that metadata changes reload the grid,
 * loads each thumbnail asynchronously at the size of its view, and opens a tapped item in a
 * previewer built from the subclass's items provider and the current search query.
 */
package com.gallavio.client.controller;

import app.bus.Bus;
import app.family.FamilyPlugin;
import app.plugins.SyncSource;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.ImageSize2;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.disposables.Disposable;

public abstract class MetadataThumbnailsGridController extends ThumbnailsGridViewController {

    protected MetadataMessageReceiver pager;

    protected MetadataUpdater listener;

    /**
     * Guards registerBusListeners so the receiver is registered at most once until
     * unregisterBusListeners clears it.
     */
    protected boolean registered = false;

    protected FamilyPlugin controller4;

    private final ThumbnailsProvider thumbnailsProvider;

    public MetadataThumbnailsGridController(ThumbnailsGridView view, Controller controller) {
        super(view, controller);

        controller4 = controller.getTaskQueue().getFamilySource();
        thumbnailsProvider = new ThumbnailsProvider(controller4.getSyncParams(), controller4.getCache(), controller);
    }

    protected MetadataUpdater createListener() {
        // Any update reported by the receiver reloads the whole grid through reloadData;
        // subclasses can override this to react differently.
        return new MetadataUpdater(this::reloadData);
    }

    protected void registerBusListeners() {
        if (!registered) {
            // The receiver and its listener are built once and reused across unregister and
            // register cycles.
            if (pager == null) {
                pager = new MetadataMessageReceiver(getTable(), controller4);
                listener = createListener();
                pager.setListener(listener);
            }
            Bus.register(MetadataBusMessage.class, pager);
            Bus.register(MetadataMultipleOperationsBusMessage.class, pager);
            registered = true;
        }
    }

    protected void unregisterBusListeners() {
        Bus.unregister(MetadataBusMessage.class, pager);
        Bus.unregister(MetadataMultipleOperationsBusMessage.class, pager);
        registered = false;
    }

    @Override
    public Disposable startLoading(ThumbnailView thumb, Record metadata, ThumbnailView.ItemToken token) {
        super.startLoading(thumb, metadata, token);

        // A new provider is built for each thumbnail from the current sync source; errors are
        // ignored, so a failed thumbnail stays as startLoading left it. The returned Disposable
        // lets the caller stop loading for that view.
        return new ThumbnailsProvider(getSyncSource(), controller)
            .observeThumbnailsForSize(metadata, getSyncSource(), thumbSize(thumb))
            .subscribe(
                thumbInfo -> onThumbnailInfo(thumb, token, thumbInfo),
                RxUtils.ignoreError);
    }

    private ImageSize2 thumbSize(ThumbnailView thumb) {
        return new ImageSize2(thumb.getThumbWidth(), thumb.getThumbHeight());
    }

    private void onThumbnailInfo(ThumbnailView thumb, ThumbnailView.ItemToken token, ThumbnailsProvider.ThumbnailInfo info) throws Throwable {
        bindThumbnailInfo(thumb, token, info);
    }

    protected abstract BaseQueryResultProvider getItemsProvider();

    @Override
    protected void openItem(Long sortKey) {
        Previewer previewer = new Previewer(controller4, controller);
        // The provider is narrowed to the current search query and the tapped sort key before
        // previewing.
        previewer.preview(getItemsProvider().withKey(getSearchQuery()).withSortKey(sortKey), 3, gridView);
    }

    @Override
    public boolean canSearch() {
        return true;
    }

    protected Table getTable() {
        return controller4.getMetadata().getTable();
    }

    @Override
    public SyncSource getSyncSource() {
        return controller4;
    }
    
}
