/*
 * Drives a grid of media items from one sync source and keeps the grid in step with filters,
 * search, selection and bus events. Callers push SourceAction values into actionSubject. An Rx
 * pipeline started in the constructor turns each action into FullSourceViewState values, querying
 * through the subclass's queryItemsCursor, and feeds them into stateSubject on the main thread. A
 * second subscription on stateSubject reacts to every state that carries a cursor by checking for
 * emptied label or artist views and updating the action bar. Filters live in a ViewFilterRegistry
 * where only one is enabled at a time. onShow tears down the bus listeners and completes
 * stateSubject.
 */
package com.gallavio.client.controller;

import app.search.media.MediaQuerySource;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.view.ActionMode;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.ServiceImportStatusChangedMessage;
import com.gallavio.client.share.intent.impl.ShareToTvHandler;
import com.gallavio.client.source.IdIndex;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.TableObserver;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.filters.ViewFilterCreator;
import com.gallavio.client.source.filters.ViewFilterRegistry;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.ImageSize2;
import com.gallavio.util.Logger;
import com.gallavio.util.RxLogs;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;

import app.analytics.EventExtras;
import app.actionbar.TitleProvider;
import app.actionbar.TitleProviderFactory;
import app.bus.Bus;
import app.bus.MessageHandler;
import app.display.BaseScreen;
import app.display.FileImporter;
import app.display.ScreenNavigator;
import app.dialog.PlatformLocator;
import app.dropped.ExternalService;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;
import app.share.ShareBuilder;
import app.source.view.FullSourceViewState;
import app.source.view.SourceAction;

import analytics.AnalyticsManager;
import tracking.AnalyticsParams;

import options.LabelOptions;

import app.view.FullSourceView;
import app.gridview.ItemsRemovedListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

/**
 * The full source view controller.
 */
public abstract class FullSourceViewController extends ThumbnailsGridViewController {

    /**
     * Ids of selected records that pass isSupportedItem. selectItem adds to it, deselectId removes
     * from it, and clearSelectionAndRefresh empties it.
     */
    private final Vector<Long> pendingItemIds = new Vector<Long>();
    protected ActionMode actionMode = null;
    /**
     * Ids that select-all refused because the maximum selectable count was reached.
     * areAllItemsSelected adds them to the selected count, so a capped select-all still reports
     * every item as selected.
     */
    private final List<Long> excludedIds = new ArrayList<Long>();
    /**
     * Stops registerBusListeners from registering twice. onShow sets it back to false after
     * unregistering.
     */
    private boolean registered = false;
    /**
     * Holds the latest state for getItemCount and for late subscribers. It is subscribed directly
     * to the pipeline from createItemStream, so a completion or error from that pipeline also
     * terminates it.
     */
    BehaviorSubject<FullSourceViewState> stateSubject = BehaviorSubject.create();
    /**
     * Entry point for every SourceAction. createItemStream moves each action to the io scheduler,
     * so any thread may push into it.
     */
    private final PublishSubject<SourceAction> actionSubject = PublishSubject.create();
    private MetadataMessageReceiver metadataListener;
    private LabelMembershipReceiver labelMembershipListener;
    /**
     * Each transformer field wraps a handler method so it can be used with compose(). This one
     * splits actions by type and merges the resulting state streams.
     */
    private final ObservableTransformer<SourceAction, FullSourceViewState> actionTransformer = actionStream -> handleEvents(actionStream);
    /**
     * MoveItems actions run label operations. The stream emits a single empty state, and only when
     * the MoveItems stream itself completes.
     */
    private final ObservableTransformer<SourceAction.MoveItems, FullSourceViewState> labelActionTransformer = actionStream ->  handleLabelEvents(actionStream);
    /**
     * Used for both Reload and Clear. flatMap lets overlapping loads all deliver, and each load
     * first emits a loading state.
     */
    private final ObservableTransformer<SourceAction, FullSourceViewState> flatActionTransformer = actionStream ->  handleItemEvents(actionStream);
    /**
     * Used for Dismiss. switchMap drops an earlier query still in flight when a newer Dismiss
     * arrives, so only the latest filter or search result reaches the grid.
     */
    private final ObservableTransformer<SourceAction, FullSourceViewState> switchLoadTransformer = actionStream ->  handleDismissEvents(actionStream);
    /**
     * Lets the first Clear through and drops every later Clear.
     */
    private final ObservableTransformer<SourceAction, SourceAction> publishTransformer = actionStream -> publishActions(actionStream);
    /**
     * Created in registerBusListeners. onShow stops both updaters and sets them to null.
     */
    private MetadataUpdater metadataRefreshHandler;
    private MetadataUpdater labelRefreshHandler;
    private ItemPlayerStatusReceiver itemPlayerListener;
    protected FullSourceView gridView2;
    protected SyncSource refreshablePlugin;
    private final AddToLabelHandler mediaOperations;
    private final RemoveFromLabelHandler labelHelper;
    private final FamilyHubActionHandler deleteHelper;
    private final SaveItemsHandler syncHelper;
    private final ViewFilterRegistry filterManager;
    private final ViewFilterCreator filterFactory;
    private final TitleProvider titleProvider;

    public FullSourceViewController(FullSourceView gridView2, Controller controller) {
        super(gridView2, controller);
        this.gridView2 = gridView2;
        this.controller = controller;
        strings = controller.getStorage();
        customization = controller.getCustomization();
        // Must be read before the handlers below, because each of the four handlers is built from
        // this plugin.
        refreshablePlugin = this.gridView2.getRefreshablePlugin();
        mediaOperations = new AddToLabelHandler(refreshablePlugin, controller, strings);
        labelHelper = new RemoveFromLabelHandler(refreshablePlugin);
        deleteHelper = new FamilyHubActionHandler(controller);
        syncHelper = new SaveItemsHandler(refreshablePlugin, controller);

        setInteractionHandler(controller.getConnectionProvider());
        // This must come after refreshablePlugin is set, because the metadata receiver is built
        // from getTable(), which reads that plugin.
        registerBusListeners();
        filterManager = new ViewFilterRegistry();
        // This abstract hook is called from the constructor, so a subclass implementation runs
        // before the subclass's own field initializers and must not rely on them.
        filterFactory = createFilterManager();
        // Subscribing here starts the pipeline at once. Its leading Clear triggers the first query
        // on an io thread, and the resulting states are delivered on the main thread.
        createItemStream()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stateSubject);
        // States whose cursor is null are skipped, so onItemChanged only sees states with a
        // cursor.
        stateSubject
                .filter(FullSourceViewController::hasItem)
                .doOnNext(this::onItemChanged)
                .subscribe(RxUtils.nothingConsumer(), RxUtils.logError);

        titleProvider = TitleProviderFactory.create(this, strings);
    }

    /**
     * Runs the query on whichever thread delivers the action, which is io by way of
     * createItemStream. A null cursor makes Maybe.fromCallable complete empty, so switchIfEmpty
     * turns it into the empty state. The loading state is emitted before any result. The action
     * argument is not used.
     */
    private ObservableSource loadItemsOnce(SourceAction action) throws Throwable {
        return Maybe.fromCallable(this::queryItemsCursor)
                .map(FullSourceViewState::fromCursor)
                .switchIfEmpty(Single.just(FullSourceViewState.emptyState()))
                .toObservable()
                .startWithItem(FullSourceViewState.loadingState());
    }

    /**
     * Same as loadItemsOnce, except the query is forced onto the io scheduler and a searching
     * state is emitted first instead of a loading state.
     */
    private ObservableSource loadItemsAsync(SourceAction action) throws Throwable {
        return Maybe.fromCallable(this::queryItemsCursor)
                .subscribeOn(Schedulers.io())
                .map(FullSourceViewState::fromCursor)
                .switchIfEmpty(Single.just(FullSourceViewState.emptyState()))
                .toObservable()
                .startWithItem(FullSourceViewState.searchingState());
    }

    private static boolean isNotInitialLoad(SourceAction action) throws Throwable {
        // Returns true for every action type except Clear.
        return !(action instanceof SourceAction.Clear);
    }

    // Only the first Clear action passes, every other action goes through unchanged
    private static ObservableSource mergeInitialAndRest(Observable<SourceAction> source) throws Throwable {
      // Example: the actions Clear, Reload, Clear, Dismiss come out as Clear, Reload, Dismiss.
      // Later refreshes therefore have to use Reload or Dismiss.
      return Observable.merge(
              source.ofType(SourceAction.Clear.class).take(1),
              source.filter(FullSourceViewController::isNotInitialLoad)
      );
    }

    private static ObservableSource publishActions(Observable<SourceAction> source){
       // publish gives both branches of mergeInitialAndRest one shared upstream subscription, so
       // each action reaches each branch exactly once.
       return source.publish(FullSourceViewController::mergeInitialAndRest);
    }

    /**
     * Each ofType branch reads the same published stream. Reload and Clear go through the same
     * flatMap loader, Dismiss goes through the switchMap loader, and MoveItems goes to label
     * operations.
     */
    private ObservableSource mergeActionStreams(Observable<SourceAction> source) throws Throwable {
        final ArrayList<Observable<FullSourceViewState>> streams = new ArrayList<>();

        final Observable<FullSourceViewState> reloadStream = source
                .ofType(SourceAction.Reload.class)
                .compose(flatActionTransformer);

        final Observable<FullSourceViewState> clearStream = source
                .ofType(SourceAction.Clear.class)
                .compose(flatActionTransformer);

        final Observable<FullSourceViewState> dismissStream = source
                .ofType(SourceAction.Dismiss.class)
                .compose(switchLoadTransformer);

        final Observable<FullSourceViewState> moveStream = source
                .ofType(SourceAction.MoveItems.class)
                .compose(labelActionTransformer);

        streams.add(reloadStream);
        streams.add(clearStream);
        streams.add(dismissStream);
        streams.add(moveStream);
        return Observable.merge(streams);
    }

    private ObservableSource handleEvents(Observable<SourceAction> actionStream) {
       // publish keeps the four ofType branches in mergeActionStreams on a single subscription to
       // the action stream.
       return actionStream.publish(this::mergeActionStreams);
    }

    private CompletableSource runLabelOperation(SourceAction.MoveItems ignored) throws Throwable {
        // Hands the item ids and folder guid to the subclass's createLabelOperation.
        return createLabelOperation(ignored.getItemIds(), ignored.getFolderGuid());
    }

    /**
     * flatMapCompletable lets the operations for several MoveItems overlap. An error from any of
     * them is logged and completes that operation only, so the state stream that feeds
     * stateSubject keeps running.
     */
    private ObservableSource handleLabelEvents(Observable<SourceAction.MoveItems> actionStream) {
        // The subclass operation is created on the main thread. Several MoveItems actions may run
        // at the same time.
        final Completable operation = actionStream
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(action -> Completable.wrap(runLabelOperation(action))
                        .doOnError(RxUtils.logError)
                        .onErrorComplete());

        // No state is emitted per operation. The default empty state appears only once the
        // upstream MoveItems stream completes.
        return operation.toSingleDefault(FullSourceViewState.emptyState()).toObservable();
    }

    private ObservableSource handleItemEvents(Observable<SourceAction> actionStream) {
        return actionStream.flatMap(this::loadItemsOnce);
    }

    private ObservableSource handleDismissEvents(Observable<SourceAction> actionStream) {
        return actionStream.switchMap(this::loadItemsAsync);
    }

    private Observable<FullSourceViewState> createItemStream() {
        // Order of steps: move actions to io, prepend the initial Clear, log every action, keep
        // only the first Clear, then map to states. replay(1).autoConnect(0) connects without
        // waiting for a subscriber and replays the last state to anyone who subscribes later.
        return actionSubject
                    .observeOn(Schedulers.io())
                    .startWithItem(new SourceAction.Clear())
                    .compose(RxLogs.logObservableTransformer("FSV-Intents"))
                    .compose(publishTransformer)
                    .compose(actionTransformer)
                    .replay(1)
                    .autoConnect(0);
    }

    private boolean hasFilter(ViewFilter.ID filterId) {
        // A filter counts as present only when the registry holds a non-null value for its id.
        return getFilterValue(filterId) != null;
    }

    private List<Long> getSelectedIds2() {
        // Returns a copy, so callers are not affected by later changes to the selection.
        return new ArrayList<Long>(getSelectedIds());
    }

    private BaseScreen getContainerScreen() {
        return (BaseScreen) gridView2.getContainerUiScreen();
    }

    protected Record getItemById(Long itemId) {
        return MediaMetadataUtils.findItemByKey(itemId, getTable());
    }

    protected void enableMetadata() {
        setMetadataActive(true);
    }

    private boolean isSupportedItem(Record item) {
        // Delegates the check to MediaMetadataUtils. selectItem uses the result to decide whether
        // an id joins pendingItemIds.
        return MediaMetadataUtils.isUploadStatusSix(item);
    }

    private void shareAnalytics(Event action) {
        // Sends one analytics event for each distinct, non-null origin among the selected items.
        // Ids missing from the table are skipped. Example: three selected items with origins A, A
        // and B send two events, first A and then B.
        final List<String> cloudList = new LinkedList<String>();
        for (Long itemId : getSelectedIds()) {
            final Record item = getItemById(itemId);
            if (item == null) continue;

            final int index = item.getFieldIndex("origin");
            final String originField = item.getStringField(index);
            if (originField == null) continue;

            // A linear contains check keeps the list free of duplicates and in the order origins
            // were first seen.
            if (!cloudList.contains(originField)) cloudList.add(originField);
        }

        for (String originValue : cloudList) {
            final AnalyticsParams eventParams = new AnalyticsParams();
            eventParams.putExtra(ExtraKey.ITEM, EventExtras.helper.nameExtraForSource(refreshablePlugin.getLabel()));
            eventParams.putValue(ExtraKey.CLOUD, EventExtras.helper.normalizeCloud(originValue));

            AnalyticsManager.monitor.trackEventWithParams(action, eventParams);
        }
    }

    protected void setMetadataActive(boolean active) {
        gridView2.setMetadataActive(active);
    }

    private ViewFilter applyFilter(ViewFilter.ID filterId, Object parameter) {
        // Deactivates every registered filter first, so the new filter is the only enabled one. A
        // null from the factory is returned unchanged.
        filterManager.deactivateAll();
        final ViewFilter filter = createFilter(filterId, parameter);
        if (filter != null) {
            filter.setEnabled(true);
        }
        return filter;
    }

    private ViewFilter createFilter(ViewFilter.ID filterId, Object parameter) {
        return filterFactory.create(filterId, parameter);
    }

    protected abstract Cursor queryItemsCursor();

    private void requestRefresh() {
        // A Reload goes through the flatMap loader, which emits a loading state and then the fresh
        // query result.
        actionSubject.onNext(new SourceAction.Reload());
    }

    static void notifyRefresh(FullSourceViewController controller) {
        // Static entry point used by ItemPlayerStatusReceiver to trigger a Reload.
        controller.requestRefresh();
    }

    @NotNull
    public Observable<FullSourceViewState> getSelectionStream() {
        // Returns the BehaviorSubject itself, so a new subscriber immediately receives the latest
        // state.
        return stateSubject;
    }

    private static String getBackPressedLogMessage() {
        return "Back Pressed";
    }

    private void bindThumbnail(ThumbnailView itemView, ThumbnailView.ItemToken itemToken,
            ThumbnailsProvider.ThumbnailInfo thumbnailInfo) throws Throwable {
        bindThumbnailInfo(itemView, itemToken, thumbnailInfo);
    }

    private static String getSizeErrorMessage() {
        return "Exception in computing data size";
    }

    private static boolean hasItem(FullSourceViewState state) throws Throwable {
        return state.getItemsCursor() != null;
    }

    private static String getNullIdErrorMessage() {
        return "Trying to open an item with null id";
    }

    protected abstract ViewFilterCreator createFilterManager();

    private void applyFilterAndRefresh(ViewFilter filter) {
        // Registers the filter and then pushes a Dismiss, so the grid is re-queried through the
        // switchMap loader with the new filter in place.
        filterManager.register(filter);
        actionSubject.onNext(new SourceAction.Dismiss());
    }

    public void filterByAlreadyUploaded() {
        // Every filterBy method follows the same pattern: build and enable the filter, register
        // it, re-query with a Dismiss, then call reloadData to turn metadata on.
        applyFilterAndRefresh(applyFilter(ViewFilter.ID.ALREADY_UPLOADED, Boolean.TRUE));
        reloadData();
    }

    protected abstract IdIndex getItemSource();

    protected abstract BaseQueryResultProvider getFilterState();

    public void filterByExtension(ExtensionsFilter filter) {
        applyFilterAndRefresh(applyFilter(ViewFilter.ID.FILE_EXTENSION, filter));
        reloadData();
    }

    public void filterByLabel(Label label) {
        applyFilterAndRefresh(applyFilter(ViewFilter.ID.LABEL, label));
        reloadData();
    }

    public void filterByService(ExternalService service) {
        applyFilterAndRefresh(applyFilter(ViewFilter.ID.SERVICE, service));
        reloadData();
    }

    public boolean hasDateRangeFilter() {
        return getDateRangeFilter() != null;
    }

    public void filterByFavorite(boolean favorite) {
        applyFilterAndRefresh(applyFilter(ViewFilter.ID.FAVORITE, favorite));
        reloadData();
    }

    public void filterByArtist(String artist) {
        applyFilterAndRefresh(applyFilter(ViewFilter.ID.ARTISTS, artist));
        reloadData();
    }

    public void filterByDateRange(DateRange range) {
        applyFilterAndRefresh(applyFilter(ViewFilter.ID.DATE_RANGE, range));
        reloadData();
    }

    public void filterByLocalOnly(boolean localOnly) {
        applyFilterAndRefresh(applyFilter(ViewFilter.ID.LOCAL_ONLY, localOnly));
        reloadData();
    }

    public void filterByMediaType(String mediaType) {
        applyFilterAndRefresh(applyFilter(ViewFilter.ID.MEDIA_TYPE, mediaType));
        reloadData();
    }

    public void emitLabelOperation(List<Long> itemIds, Long frameGuid) {
        // Pushes a MoveItems action into the pipeline. This path does not reload the grid by
        // itself.
        Single.just(new SourceAction.MoveItems(itemIds, frameGuid))
                .subscribe(actionSubject::onNext, RxUtils.logError);
    }

    public Label getLabelFilter() {
        return (Label) getFilterValue(ViewFilter.ID.LABEL);
    }

    public boolean hasLabelFilter() {
        return getLabelFilter() != null;
    }

    public boolean hasArtistFilter() {
        return getArtistFilter() != null;
    }

    public boolean hasMediaTypeFilter() {
        return getMediaTypeFilter() != null;
    }

    public boolean hasServiceFilter() {
        return getServiceFilter() != null;
    }

    public boolean hasExtensionFilter() {
        return getExtensionFilter() != null;
    }

    public String getArtistFilter() {
        return (String) getFilterValue(ViewFilter.ID.ARTISTS);
    }

    public DateRange getDateRangeFilter() {
        return (DateRange) getFilterValue(ViewFilter.ID.DATE_RANGE);
    }

    public ExtensionsFilter getExtensionFilter() {
        return (ExtensionsFilter) getFilterValue(ViewFilter.ID.FILE_EXTENSION);
    }

    public ExternalService getServiceFilter() {
        return (ExternalService) getFilterValue(ViewFilter.ID.SERVICE);
    }

    private Object getFilterValue(ViewFilter.ID filterId) {
        // Returns null when the registry has no filter for this id.
        return filterManager.getFilterValue(filterId);
    }

    public boolean isLocalOnlyFilterOn() {
        ViewFilter.ID filterId = ViewFilter.ID.LOCAL_ONLY;
        // hasFilter is checked first, because the boolean cast unboxes the value and would fail on
        // null. The stored value must be a Boolean.
        return hasFilter(filterId) && (boolean) getFilterValue(filterId);
    }

    public boolean isFavoriteFilterOn() {
        ViewFilter.ID filterId = ViewFilter.ID.FAVORITE;
        return hasFilter(filterId) && (boolean) getFilterValue(filterId);
    }

    public boolean isAlreadyUploadedFilterOn() {
        ViewFilter.ID filterId = ViewFilter.ID.ALREADY_UPLOADED;
        return hasFilter(filterId) && (boolean) getFilterValue(filterId);
    }

    public String getMediaTypeFilter() {
        return (String) getFilterValue(ViewFilter.ID.MEDIA_TYPE);
    }

    protected String getTitle() {
        return titleProvider.getTitle();
    }

    @Override
    public void reloadData() {
        // Only turns metadata on and pushes no action. The filterBy methods get their re-query
        // from the Dismiss sent in applyFilterAndRefresh.
        enableMetadata();
    }

    public void onResume() {
        gridView2.setMetadataActive(true);
        // notifyDataChanged pushes a Reload and then updates the action bar.
        notifyDataChanged();
    }

    @Override
    public boolean runOnSeparateThread() {
        // Returns false, unlike ItemPlayerStatusReceiver, which returns true.
        return false;
    }

    @Override
    protected void notifyDataChanged() {
        requestRefresh();
        updateActionBar();
    }

    public int getItemCount() {
        // Returns 0 when there is no state yet, the state has no cursor, or counting throws (the
        // exception is logged). After onShow completes stateSubject, getValue returns null, so the
        // count is 0 from then on.
        if (stateSubject.getValue() != null && stateSubject.getValue().getItemsCursor() != null) {
            try {
                return stateSubject.getValue().getItemsCursor().getCount();
            } catch (Exception e) {
                Logger.errorWithException("FullSourceViewController", FullSourceViewController::getSizeErrorMessage, e);
                return 0;
            }
        }
        return 0;
    }

    public void refreshSelectionState() {
        // Select-all: both lists are rebuilt from scratch by walking every id in the subclass's
        // item source. Ids whose selectability is neither SELECTABLE nor the max-count case are
        // simply left out.
        selectedIds.clear();
        excludedIds.clear();

        boolean notSelectedDueToMaxCount = false;
        final IdIndex idx = getItemSource();
        for (int i = 0; i < idx.getCount(); i++) {
            final Long id = idx.getIdAt(i);
            final ItemSelectability selectability = getSelectability(id);
            switch (selectability) {
                case SELECTABLE:
                    selectedIds.add(id);
                    break;
                case NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT:
                    excludedIds.add(id);
                    notSelectedDueToMaxCount = true;
                    break;
                default:
                    break;
            }
        }

        if (notSelectedDueToMaxCount) {
            // The message is shown once after the loop, however many ids were refused. The
            // quantity string is chosen by the configured maximum count.
            final String pattern = strings
                    .getQuantityString("multiselect_max_selectable_items_count_message", customization
                            .getMaxSelectableItemsCount());
            notifier.showMessage(pattern);
        }

        // Updates the selection display first, then pushes a Reload.
        refreshSelection();
        requestRefresh();
    }

    @Override
    public void clearSelectionAndRefresh() {
        excludedIds.clear();
        // Both local lists are emptied before the superclass clears and refreshes its own
        // selection.
        pendingItemIds.clear();
        super.clearSelectionAndRefresh();
    }

    @Override
    protected void clearSelection() {
        super.clearSelection();
        excludedIds.clear();
    }

    @Override
    protected void resetQuery() {
        super.resetQuery();
        // Removes every registered filter after the superclass has reset its query state.
        filterManager.clear();
    }

    public MediaQuerySource getQuerySource() {
        // Default and special labels use the sorted-by query; every other view uses the in-order
        // query. Both use the current view order.
        return (isLabelOrDefault()) ? refreshablePlugin
                .getItemsSortedBy(getViewOrder()) : refreshablePlugin
                .getItemsInOrder(getViewOrder());
    }

    public ViewFilter getCurrentFilter() {
        return filterManager.findActive();
    }

    @Override
    public boolean isSearchActive() {
        // Any one of these filters, including a default label filter, makes the view count as
        // searching. openItem and onBackPressed2 rely on this result.
        return super.isSearchActive()
                || hasLabelFilter()
                || hasServiceFilter()
                || hasExtensionFilter()
                || isFavoriteFilterOn()
                || hasArtistFilter()
                || hasMediaTypeFilter()
                || isDefaultLabel()
                || isLocalOnlyFilterOn()
                || isAlreadyUploadedFilterOn();
    }

    public boolean isLabelOrDefault() {
        return isDefaultLabel() || isSpecialLabel();
    }

    public boolean isDefaultLabel() {
        Label label = getLabelFilter();
        // Compares the label's origin string with the DEFAULT origin's toString. The label's
        // origin must not be null here.
        return label != null && label.getOrigin().equals(Labels.Origin.DEFAULT.toString());
    }

    public boolean isSpecialLabel() {
        Label label = getLabelFilter();
        return label != null && Labels.isItemOrigin(label.getOrigin());
    }

    private void onItemChanged(FullSourceViewState fullSourceViewState) throws Throwable {
        // Runs on the main thread for each state that has a cursor.
        refreshAfterRemoval();
    }

    protected abstract void performItemAction(List<Long> itemIds);

    /**
     * The item has been removed from a label. We have to call the method onAllItemsRemovedFromLabel
     * that will be responsible to take the proper action.
     */
    private void onLabelEmptied() {
        // getItemCount reads the latest state, so this check reflects the most recently emitted
        // cursor.
        if (hasLabelFilter() && getItemCount() == 0) {
            if (gridView2 != null && gridView2.getContainerUiScreen() instanceof ItemsRemovedListener) {
                ((ItemsRemovedListener) gridView2.getContainerUiScreen()).onAllItemsRemovedFromLabel();
            }
        }
    }

    /**
     * The item has been removed from the artist. We have to call the method onAllItemsRemovedFromArtist
     * that will be responsible to take the proper action.
     */
    private void onArtistEmptied() {
        if (hasArtistFilter() && getItemCount() == 0) {
            if (gridView2 != null && gridView2.getContainerUiScreen() instanceof ItemsRemovedListener) {
                ((ItemsRemovedListener) gridView2.getContainerUiScreen()).onAllItemsRemovedFromArtist();
            }
        }
    }

    private void refreshAfterRemoval() {
        // Checks the artist view first, then the label view, then refreshes the action bar.
        onArtistEmptied();
        onLabelEmptied();
        updateActionBar();
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Messages reach this method because the controller registers itself for
        // ServiceImportStatusChangedMessage and RefreshMessage.
        super.receiveMessage(message);
        if (message instanceof ServiceImportStatusChangedMessage) {
            ServiceImportStatusChangedMessage msg = (ServiceImportStatusChangedMessage) message;

            // Only an import status for one of this plugin's keys updates the empty view.
            if (refreshablePlugin.getKeys().contains(msg.getMessage()) && gridView2 != null) {
                gridView2.updateEmptyView(true);
            }
        } else if (message instanceof RefreshMessage) {
            int refreshStatus = ((RefreshMessage) message).getSize();
            // Only the values 3 and 4 update the empty view; any other value is ignored here.
            if (refreshStatus == 3 || refreshStatus == 4) {
                if (gridView2 != null) {
                    gridView2.updateEmptyView(true);
                }
            }
        }
    }

    @Override
    public SyncSource getSyncSource() {
        return refreshablePlugin;
    }

    protected void shareSelectedItems() {
        // Uses the screen's UI screen and withItemsAndTarget. shareSelected instead casts the
        // container to a Context and uses withItems.
        shareAnalytics(Event.SHARE);
        ShareBuilder.create(getContainerScreen().getUiScreen(), controller)
                .withItemsAndTarget(getSelectedIds2(), refreshablePlugin)
                .subscribe();
    }

    protected void shareSelected() {
        shareAnalytics(Event.SHARE);
        ShareBuilder.create((Context) getContainerScreen(), controller)
                .withItems( getSelectedIds2(), refreshablePlugin)
                .subscribe();
    }

    protected void shareNativeLinks() {
        final Bundle extras = new Bundle();
        final List<Long> itemIds = getSelectedIds2();
        // Each slot lines up with the same position in itemIds.
        final long[] remoteIds = new long[itemIds.size()];
        for (int idx = 0; idx < itemIds.size(); idx++) {
            final Long itemId = itemIds.get(idx);
            final String guid = MediaMetadataUtils.getGuidById(itemId, refreshablePlugin.getTable());
            // The first selected item without a guid stops the whole share: a message is shown and
            // no screen opens. Every guid that is present must parse as a long.
            if (guid == null) {
                String message = strings
                        .getQuantityString("native_share_local_only_items", itemIds.size());
                notifier.showMessage(message);
                return;
            }

            remoteIds[idx] = Long.parseLong(guid);
        }

        extras.putLongArray("EXTRA_REMOTE_IDS", remoteIds);
        extras.putBoolean("EXTRA_EDIT_MODE", false);
        Controller.getInstance().getConnectionProvider().openScreen(Controller.ScreenID.MEDIA_ITEMS_SECURE_LINK_SCREEN, extras);
    }

    public void openServiceConnectionScreen() {
        // Does nothing unless a service filter is set. The service screen is told to return to the
        // home screen.
        if (getServiceFilter() != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("SERVICE_NAME_PARAM", getServiceFilter().getServiceName());
            params.put("PARENT_VIEW_PARAM", Controller.ScreenID.HOME_SCREEN_ID.ordinal());
            notifier.startScreen(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID,
                    (BaseScreen) gridView2.getContainerUiScreen(), params);
        }
    }

    protected void registerBusListeners() {
        // Listeners are created lazily. onShow sets the metadata and label listeners to null, so a
        // later call rebuilds them. Metadata messages always trigger a Reload, while label
        // membership messages trigger one only when a label filter is active.
        if (!registered) {
            if (metadataListener == null) {
                metadataListener = new MetadataMessageReceiver(getTable(), refreshablePlugin);
                metadataRefreshHandler = new MetadataUpdater(this::requestRefresh);
                metadataListener.setListener(metadataRefreshHandler);
            }
            Bus.register(MetadataBusMessage.class, metadataListener);
            Bus.register(MetadataMultipleOperationsBusMessage.class, metadataListener);

            if (labelMembershipListener == null) {
                labelMembershipListener = new LabelMembershipReceiver();
                labelRefreshHandler = new MetadataUpdater(this::refreshIfLabelSelected);
                labelMembershipListener.setListener(labelRefreshHandler);
            }
            Bus.register(LabelMembershipBusMessage.class, labelMembershipListener);

            if (itemPlayerListener == null){
                itemPlayerListener = new ItemPlayerStatusReceiver();
            }
            Bus.register(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerListener);
            Bus.register(ServiceImportStatusChangedMessage.class, this);
            Bus.register(RefreshMessage.class, this);

            registered = true;
        }
    }

    private void refreshIfLabelSelected() {
        // Label membership changes reload the grid only while a label filter is active.
        if (hasLabelFilter()) {
            requestRefresh();
        }
    }

    protected void refreshAll() {
        requestRefresh();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Expects registerBusListeners to have created the listeners and updaters.
        // itemPlayerListener is unregistered but kept, so it is reused at the next registration.
        Bus.unregister(MetadataBusMessage.class, metadataListener);
        Bus.unregister(MetadataMultipleOperationsBusMessage.class, metadataListener);
        Bus.unregister(LabelMembershipBusMessage.class, labelMembershipListener);
        Bus.unregister(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerListener);
        Bus.unregister(ServiceImportStatusChangedMessage.class, this);
        Bus.unregister(RefreshMessage.class, this);
        registered = false;

        metadataListener.setListener(null);
        metadataListener = null;
        metadataRefreshHandler.stop();
        metadataRefreshHandler = null;

        labelMembershipListener.setListener(null);
        labelMembershipListener = null;
        labelRefreshHandler.stop();
        labelRefreshHandler = null;

        // Once completed, the BehaviorSubject ignores further states from the pipeline, and new
        // subscribers receive only the completion, not the last state.
        stateSubject.onComplete();
    }

    @Override
    public void onValue(String searchText) {
        super.onValue(searchText);
        // Every change to the search text pushes a Dismiss, so only the query for the latest text
        // reaches the grid.
        actionSubject.onNext(new SourceAction.Dismiss());
    }

    @Override
    public Disposable startLoading(ThumbnailView itemView, final Record mediaItem, ThumbnailView.ItemToken itemToken) {
        super.startLoading(itemView, mediaItem, itemToken);
        // A new ThumbnailsProvider is created for each call, sized to the view's thumbnail
        // dimensions. Every emission rebinds the view, and the returned Disposable lets the caller
        // stop the loading.
        ThumbnailsProvider thumbnailsProvider = new ThumbnailsProvider(refreshablePlugin.getSyncParams(),
                refreshablePlugin.getCache(), controller);
        ImageSize2 imageSize = new ImageSize2(itemView.getThumbWidth(), itemView.getThumbHeight());

        return thumbnailsProvider.observeThumbnailsForSize(mediaItem, refreshablePlugin, imageSize)
                .subscribe(data -> bindThumbnail(itemView, itemToken, data), RxUtils.logError);
    }

    @Override
    protected void openItem(Long itemId) {
        // A null id is logged and ignored.
        if (itemId == null) {
            Logger.errorWith("FullSourceViewController", FullSourceViewController::getNullIdErrorMessage);
            return;
        }

        Previewer previewer = new Previewer(refreshablePlugin, controller);
        ExtensionsFilter filter = getExtensionFilter();
        String extensionsHint = (filter != null)? filter.getExtensionsString() : null;

        // The preview hint carries every active filter, the search text and the opened item's id.
        BaseQueryResultProvider previewHint = getFilterState()
                .withItemLabel(getLabelFilter())
                .withOwner(getServiceFilter())
                .withSubtitle(getMediaTypeFilter())
                .withSummary(extensionsHint)
                .withSelected(isFavoriteFilterOn())
                .withKey(getSearchQuery())
                .withSortKey(itemId)
                .withQuery(getArtistFilter());

        // 1 without an active search, 2 when a label filter is set, -1 otherwise
        int previewStyle = (isSearchActive()) ? (hasLabelFilter()) ? 2 : -1 : 1;

        // previewStyle is 1 without an active search, 2 when a search is active and a label filter
        // is set, and -1 otherwise.
        previewer.preview(previewHint, previewStyle, gridView2);
    }

    @Override
    public void clearSearchQuery() {
        super.clearSearchQuery();
        // Pushes a Dismiss so the grid is re-queried without the search text.
        actionSubject.onNext(new SourceAction.Dismiss());
    }

    private void clearHint() {
        gridView2.hideHintMessage();
    }

    @Override
    public void selectItem(Long id) {
        Record record = getItemById(id);
        // The id is added to pendingItemIds before the superclass records the selection.
        if (isSupportedItem(record)) {
            pendingItemIds.add(id);
        }
        super.selectItem(id);
    }

    @Override
    protected void trySelect(ThumbnailView itemView) {
        super.trySelect(itemView);
        if (refreshablePlugin != null) {
            // After the superclass selects the item, its row is reported as changed so that
            // observers of the table update.
            final TableObserver resolver = refreshablePlugin.getContentResolver();
            if (resolver != null) {
                resolver.onTupleChanged(itemView.getItem(), getTable());
            }
        }
    }

    @Override
    public void deselectId(Long id) {
        // Removes the id from pendingItemIds before the superclass deselects it.
        pendingItemIds.remove(id);
        super.deselectId(id);
    }

    public void showHintOnUiThread(final String hintMessage) {
        // setHint is posted to the UI thread, so this method can be called from any thread.
        gridView2.runOnUIThread(() -> setHint(hintMessage));
    }

    private void setHint(String hintMessage) {
        gridView2.setHintMessage(hintMessage);
    }

    public void hideHintOnUiThread() {
        gridView2.runOnUIThread(() -> clearHint());
    }

    public boolean isLocalOnlyFilterActive() {
        ViewFilter.ID filterId = ViewFilter.ID.LOCAL_ONLY;
        // Same result as isLocalOnlyFilterOn, using a Boolean cast instead of a boolean cast.
        return hasFilter(filterId)
                && (Boolean) getFilterValue(filterId);
    }

    public boolean isAlreadyUploadedFilterActive() {
        ViewFilter.ID filterId = ViewFilter.ID.ALREADY_UPLOADED;
        return hasFilter(filterId)
                && (Boolean) getFilterValue(filterId);
    }

    public void setInteractionHandler(ScreenNavigator connectionProvider) {
        notifier = connectionProvider;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    @Override
    public ActionMode getDataSource() {
        return actionMode;
    }

    protected void shareToTv(LabelOptions cloudService) {
        AnalyticsManager.monitor.trackEvent(Event.SHARE_TO_TV_STARTED);
        ShareToTvHandler.createForItems(
                controller.getConnectionProvider(),
                controller.getStorage(),
                cloudService,
                getSelectedIds2(),
                refreshablePlugin,
                null
        ).showShareScreen();
    }

    public boolean areAllItemsSelected() {
        // Example: with 10 items, 7 selected and 3 refused because of the cap, 7 + 3 == 10, so
        // this returns true.
        return getSelectedCount() + excludedIds.size() == getItemCount();
    }

    public void showViewOrderDialog() {
        final BaseScreen screen = (BaseScreen) gridView2.getContainerUiScreen();
        final CharSequence[] values = { strings.getString("main_screen_view_order_by_date_modified"),
                strings.getString("main_screen_view_order_by_date_taken") };
        // Option 0 is the modified-date order and option 1 the taken-date order. DEFAULT and
        // BY_CREATION_DATE preselect option 1; any other order preselects option 0.
        final int selected = (getViewOrder() == ViewOrder.DEFAULT || getViewOrder() == ViewOrder.BY_CREATION_DATE) ? 1 : 0;
        PlatformLocator.getDialogs().showSingleChoiceDialog(screen.getUiScreen(), strings.getString("main_screen_view_order_by_date"),
                values, selected, strings.getString("dialog_ok"), which -> onViewOrderSelected((int) which));
    }

    private void onViewOrderSelected(int newViewOrder) {
        // Choice 0 maps to BY_UPLOAD_DATE and choice 1 to BY_CREATION_DATE; any other value falls
        // back to DEFAULT. The grid is then reloaded and its sections rebuilt.
        setViewOrder((newViewOrder == 0) ? ViewOrder.BY_UPLOAD_DATE
                : (newViewOrder == 1) ? ViewOrder.BY_CREATION_DATE : ViewOrder.DEFAULT);

        requestRefresh();
        gridView2.invalidateSectionFactory();
    }

    @Override
    public boolean onBackPressed2() {
        Logger.debugWith("FullSourceViewController", FullSourceViewController::getBackPressedLogMessage);
        boolean closed = false;
        // Leaving multi-select mode takes precedence. Clearing a non-blank search returns true
        // without updating the action bar, and otherwise the method returns false.
        if (isMultiSelectMode()) {
            postMultiSelectMode(false);
            closed = true;
        } else if ((isSearchActive() || isSearchFilterApplied())
                && StringUtil.isNotBlank(getSearchQuery())) {
            clearSearchQuery();
            return true;
        }
        updateActionBar();
        return closed;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    protected void addSelectedToLabel() {
        // Removes the selected items from the label in the current label filter. It does nothing
        // unless items are selected and a label filter is set.
        if (getSelectedCount() > 0 && hasLabelFilter()) {
            Vector<Long> ids = new Vector<Long>(getSelectedIds());
            labelHelper.removeItemsFromLabel(ids, getLabelFilter(), (BaseScreen) gridView2.getContainerUiScreen());
        }
    }

    protected void applySelectionSync(Vector<Long> selectedItemIds) {
        BaseScreen activity = (BaseScreen) gridView2.getContainerUiScreen();
        // The second argument is true exactly when the plugin is not syncable.
        syncHelper.downloadItems(selectedItemIds, !refreshablePlugin.isSyncable(), activity, false);
    }

    public boolean processSelectedItems() {
        if (getSelectedCount() > 0) {
            Vector<Long> ids = new Vector<Long>(getSelectedIds());

            // Passes the filtered label's id, or -1 when no label filter is set. Returns true only
            // when something was selected.
            mediaOperations.startAddTask(ids,
                    (BaseScreen)gridView2.getContainerUiScreen(), hasLabelFilter()? getLabelFilter().getId() : -1);
            return true;
        }
        return false;
    }

    public boolean performSelectedAction() {
        // Always returns true and passes a copy of the selection to the subclass.
        performItemAction(getSelectedIds2());
        return true;
    }

    public FileImporter getSyncHelper() {
        return syncHelper;
    }

    protected void deleteSelectedItems () {
        if (getSelectedCount() > 0) {
            Vector<Long> ids = new Vector<Long>(getSelectedIds());
            // Does nothing when the selection is empty. Otherwise it passes a copy of the
            // selection to the handler.
            deleteHelper.shareItems(ids, refreshablePlugin, (BaseScreen)gridView2.getContainerUiScreen());
        }
    }

    /**
     * Called on the main thread once per MoveItems action. Any error from the returned Completable
     * is logged and swallowed by handleLabelEvents.
     */
    protected abstract Completable createLabelOperation(List<Long> itemIds, Long frameGuid);

    public Table getTable() {
        return refreshablePlugin.getTable();
    }

    /**
     * Reloads the grid when an item player status change concerns this controller's sync source.
     * Because runOnSeparateThread returns true, the reload goes through actionSubject, which any
     * thread may feed.
     */
    private class ItemPlayerStatusReceiver implements MessageHandler {

        @Override
        public void receiveMessage(BusMessage message) {
            if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
                Logger.traceWith("FullSourceViewController", ItemPlayerStatusReceiver::getStatusLogMessage);
                ItemPlayer.ItemPlayerStatusChangeMessage itemPlayerStatusChangeMessage = (ItemPlayer.ItemPlayerStatusChangeMessage) message;
                // Reference equality: the message must carry this exact plugin instance.
                if (refreshablePlugin == itemPlayerStatusChangeMessage.getRefreshablePlugin()) {
                    notifyRefresh(FullSourceViewController.this);
                }
            } else {
                Logger.traceWith("FullSourceViewController", ItemPlayerStatusReceiver::getUnexpectedMessageLog);
            }
        }

        private static String getStatusLogMessage() {
            return "ItemPlayerStatusChangeMessage - Full source view got item player status change message";
        }

        private static String getUnexpectedMessageLog() {
            return "ItemPlayerStatusChangeMessage - Full source view got message, but is not an item player status change message!";
        }

        @Override
        public boolean runOnSeparateThread() {
            return true;
        }
    }
}
