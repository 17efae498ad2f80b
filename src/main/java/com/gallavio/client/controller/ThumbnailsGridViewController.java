/*
 * Base controller for a thumbnail grid that binds thumbnails to views and turns clicks and long
 * clicks into opening, selecting or multi-select changes. It also keeps the search filter text and
 * publishes chosen grid layouts. Selected ids live in one shared vector; every change is followed
 * by subclass action-bar and selection-state refreshes. Multi-select changes go through
 * postMultiSelectMode, which switches on the UI thread and calls the enter or exit hook only on a
 * real change. Connectivity messages from the bus trigger a data refresh.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.network.NetworkStatus;
import com.gallavio.ui.GridLayoutInfo;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.display.BaseScreen;
import app.display.ScreenNavigator;
import app.dialog.PlatformLocator;
import app.bus.MessageBus;
import app.bus.MessageHandler;
import grid.GridLayoutHelper;
import app.localization.MessageResolver;
import app.plugins.SyncSource;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

public abstract class ThumbnailsGridViewController implements ThumbnailLoader, StringCallback, MessageHandler
{
    private static final String TAG_LOG = "ThumbnailsGridViewController";

    protected ThumbnailsGridView gridView;
    protected Controller controller;
    protected MessageResolver strings;
    protected Customization customization;
    protected ScreenNavigator notifier;

    /**
     * multiSelectActive tracks the multi-select UI; selectionMode is set from outside through
     * setSelectionMode and makes a plain click select, with each new selection replacing the
     * previous one.
     */
    protected boolean multiSelectActive = false;
    protected boolean selectionMode = false;

    protected String searchQuery;

    /**
     * Keeps insertion order; selectItem avoids duplicates, and getSelectedIds exposes this same
     * collection, not a copy.
     */
    protected final Vector<Long> selectedIds = new Vector<>();

    /**
     * A BehaviorSubject keeps the last layout chosen in the order dialog and replays it to each
     * new subscriber.
     */
    protected io.reactivex.rxjava3.subjects.BehaviorSubject<GridLayoutInfo> gridLayoutSubject = io.reactivex.rxjava3.subjects.BehaviorSubject.create();

    private boolean marksEnabled = true;

    public ThumbnailsGridViewController(ThumbnailsGridView gridView, Controller controller) {
        this.gridView = gridView;
        this.controller = controller;
        this.strings = controller.getStorage();
        this.customization = controller.getCustomization();
        this.notifier = controller.getConnectionProvider();

        // Registration happens in the constructor, so each instance receives connectivity messages
        // from the moment it is built.
        MessageBus.getInstance().addHandler(ConnectivityChangeMessage.class, this);
    }

    protected void onMultiSelectEntered() {
        // hook for subclasses
    }

    public Observable<GridLayoutInfo> getSelectionObservable() {
        return gridLayoutSubject;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public final Collection<Long> getSelectedIds() {
        return selectedIds;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean isSearchActive() {
        return hasSearchQuery();
    }

    public boolean hasSearchQuery() {
        return StringUtil.isNotBlank(getSearchQuery());
    }

    public boolean isMultiSelectMode() {
        return multiSelectActive;
    }

    /**
     * Unlike hasSearchQuery, this also requires the subclass to allow searching.
     */
    public boolean isSearchFilterApplied() {
        return canSearch() && !StringUtil.isBlank(searchQuery);
    }

    protected int getMaxSelectableCount() {
        return customization.getMaxSelectableItemsCount();
    }

    public ViewOrder getViewOrder() {
        return ViewOrder.DEFAULT;
    }

    public void restoreExtras(Map<String, Object> extras) {
    }

    public void saveExtras(Map<String, Object> extras) {
    }

    public void reload() {
        reloadData();
    }

    /**
     * The item id is not consulted, only the current count against the customization limit; with a
     * limit of 3 and 3 ids selected, every item reports NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT.
     */
    public ItemSelectability getSelectability(Long itemId) {
        if (getSelectedCount() >= getMaxSelectableCount()) {
            return ItemSelectability.NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT;
        }

        return ItemSelectability.SELECTABLE;
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        if (msg instanceof ConnectivityChangeMessage) {
            NetworkStatus status = ((ConnectivityChangeMessage) msg).getStatus();

            // A null status or DISCONNECTED is ignored; any other status asks the subclass to
            // refresh its data.
            if (status != null && status != NetworkStatus.DISCONNECTED) {
                notifyDataChanged();
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    public void onShow() {
        // hook
    }

    public abstract void reloadData();

    abstract protected void openItem(Long itemId);

    abstract protected boolean updateSelectionState();

    public abstract void updateActionBar();

    public abstract boolean canSearch();

    public abstract Object getDataSource();

    public abstract SyncSource getSyncSource();

    abstract protected void notifyDataChanged();

    /**
     * When the limit is reached it logs and shows the quantity message to the user before
     * refusing.
     */
    public boolean canSelect(Long id) {
        ItemSelectability selectability = getSelectability(id);

        switch (selectability) {
            case NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT:
                Logger.infoWith(TAG_LOG, () -> maxItemsMessage());

                // we notify user of the reason for fail
                notifier.showMessage(getMaxSelectableMessage());

                return false;
            case SELECTABLE:
            default:
                return true;
        }

    }

    public boolean isSelected(Long itemId) {
        return selectedIds.contains(itemId);
    }

    public void deselectId(Long itemId) {
        selectedIds.remove(itemId);

        refreshSelection();
    }

    /**
     * In selection mode a new selection replaces the previous one, so at most one id stays
     * selected there.
     */
    public void selectItem(Long itemId) {
        if (selectionMode) {
            clearSelection();
        }
        if (!selectedIds.contains(itemId)) {
            selectedIds.add(itemId);
        }
        refreshSelection();
    }

    public void refreshSelection() {
        updateActionBar();
        updateSelectionState();
    }

    /**
     * Binds the thumbnail of an item to the UI view, using the first non-blank
     * path among the thumbnail and the preview.
     *
     * @param view          The UI view where to paint the content
     * @param itemToken     The token passed along with the chosen path
     * @param thumbnailInfo The thumbnail and preview paths of the item
     * @return true if a local file was found for one of the paths
     */
    protected boolean bindThumbnailInfo(ThumbnailView view, ThumbnailView.ItemToken itemToken, ThumbnailsProvider.ThumbnailInfo thumbnailInfo) {
        // Example: with a blank thumbnail path and a preview path that has no local file, the
        // preview path is still set on the view and false is returned; if the thumbnail file
        // exists locally, the preview is never checked.
        boolean isLoaded = false;
        String pathToUse = null;
        String[] paths = {thumbnailInfo.thumbnailPath, thumbnailInfo.previewPath};
        for (String path : paths) {

            // Once a local file has been found, or if the path is blank, the path is skipped
            if (isLoaded || StringUtil.isBlank(path)) {
                continue;
            }
            pathToUse = path;

            // Checking if the local file exists
            isLoaded = view.hasLocalFile(path);
        }

        // pathToUse is the last non-blank path examined, so it is set even when no local file was
        // found.
        if (StringUtil.isNotBlank(pathToUse)) {
            view.setThumbnailPath(pathToUse, itemToken);
        }

        return isLoaded;
    }

    public boolean isItemSelected(ThumbnailView view) {
        return isSelected(view.getItemId());
    }

    public boolean areMarksEnabled() {
        return this.marksEnabled;
    }

    public void setMarksEnabled(boolean marksEnabled) {
        this.marksEnabled = marksEnabled;
    }

    /**
     * Switching goes through the grid's UI-thread runner; updateMultiSelectMode then ignores
     * requests that match the current flag.
     */
    public void postMultiSelectMode(final boolean enable) {
        gridView.runOnUIThread(() -> updateMultiSelectMode(enable));
    }

    protected void clearSelection() {
        selectedIds.clear();

        notifyDataChanged();
    }

    /**
     * Back leaves multi-select first; otherwise a non-blank query is cleared by feeding an empty
     * string through onValue, which reloads data and returns before the action-bar update; if
     * neither applies, the press is not consumed. The search condition reduces to a non-blank
     * query, because isSearchActive already checks that.
     */
    public boolean onBackPressed2() {
        Logger.debugWith(TAG_LOG, () -> backPressedMessage());

        boolean consumed = true;

        if (isMultiSelectMode()) {
            postMultiSelectMode(false);
        } else if ((isSearchActive() || isSearchFilterApplied()) && StringUtil.isNotBlank(getSearchQuery())) {
            onValue("");
            return true;
        } else {
            consumed = false;
        }

        updateActionBar();

        return consumed;
    }

    public void deselectItem(ThumbnailView thumbnailView) {
        thumbnailView.setItemSelected(false);
        deselectId(thumbnailView.getItemId());
    }

    /**
     * Sets the flag directly, without the UI-thread hop or the enter and exit hooks that
     * postMultiSelectMode triggers.
     */
    public void setMultiSelectFlag(boolean flag) {
        this.multiSelectActive = flag;
    }

    /**
     * Exiting drops every selected id, refreshes the action bar and data, and turns off
     * drag-to-select.
     */
    protected void onMultiSelectExited() {
        Logger.traceWith(TAG_LOG, () -> exitMultiSelectMessage());

        clearSelectionAndRefresh();

        gridView.deactivateDragToSelect();
    }

    /**
     * Unlike clearSelection, this also refreshes the action bar and selection state before
     * notifying the data change.
     */
    public void clearSelectionAndRefresh() {
        selectedIds.clear();
        refreshSelection();

        notifyDataChanged();
    }

    public void resetSearchIfActive() {
        if (isSearchActive()) {
            resetQuery();
            reloadData();
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Reloads only if the previous query was non-blank, so clearing an already empty filter does
     * not reload.
     */
    public void clearSearchQuery() {
        boolean hasQuery = hasSearchQuery();
        searchQuery = null;

        if (hasQuery) {
            reloadData();
        }
    }

    public void setViewOrder(ViewOrder viewOrder) {
        // Do nothing
    }

    /**
     * The current layout is preselected by matching its localized label against the dialog labels;
     * with no layout, or a label not in the list, the index passed to the dialog stays -1.
     */
    public void showOrderDialog(GridLayoutInfo layoutInfo) {
        BaseScreen containerScreen = (BaseScreen) gridView.getContainerUiScreen();
        String[] actions = GridLayoutHelper.getLabels(strings);
        int selectedIndex = -1;

        if (layoutInfo != null) {
            selectedIndex = Arrays.asList(actions).indexOf(strings.getString(layoutInfo.getLabel()));
        }

        PlatformLocator
            .getDialogs()
            .showSingleChoiceDialog(containerScreen.getUiScreen(),
                strings.getString("actionbar_action_layout"), actions, selectedIndex,
                strings.getString("dialog_ok"),
                (selected) -> onActionSelected(actions, selected)
            );
    }

    // ------------- Private methods ---------------------

    private void onActionSelected(String[] actions, Integer selected) {
        // selected indexes the same actions array shown in the dialog, and only a label that
        // GridLayoutHelper maps back to a layout is published.
        GridLayoutInfo layoutInfo = GridLayoutHelper.fromLabel(actions[selected], strings);

        if (layoutInfo != null) {
            gridLayoutSubject.onNext(layoutInfo);
        }
    }

    /**
     * Hooks run only on a real change, so asking to enter multi-select while already in it does
     * nothing.
     */
    private void updateMultiSelectMode(final boolean enable) {
        if (multiSelectActive != enable) {
            multiSelectActive = enable;

            if (isMultiSelectMode()) {
                onMultiSelectEntered();
            } else {
                onMultiSelectExited();
            }
        }
    }

    protected void resetQuery() {
        searchQuery = null;
    }

    private String getMaxSelectableMessage() {
        return strings.getQuantityString(
            "multiselect_max_selectable_items_count_message",
            customization.getMaxSelectableItemsCount()
        );
    }

    /**
     * In selection mode a click on the marked item clears the whole selection; in every other case
     * the view is marked and its id selected, so outside selection mode this never deselects.
     */
    public void toggleItem(ThumbnailView thumbnailView) {
        if (selectionMode && thumbnailView.isMarked()) {
            thumbnailView.setItemSelected(false);

            clearSelectionAndRefresh();
        } else {
            thumbnailView.setItemSelected(true);

            selectItem(thumbnailView.getItemId());
        }
    }

    /**
     * In multi-select a marked view is deselected, and when that empties the selection,
     * multi-select is left only if the subclass allows searching; selection mode enters
     * multi-select and selects; otherwise the item is opened.
     */
    public void handleClick(ThumbnailView thumbnailView) {
        Logger.traceWith(TAG_LOG, () -> thumbnailClickMessage(thumbnailView));

        if (isMultiSelectMode()) {
            if (thumbnailView.isMarked()) {
                deselectItem(thumbnailView);

                if (getSelectedCount() == 0) {
                    if (canSearch()) {
                        postMultiSelectMode(false);
                    }

                    updateActionBar();
                }
            } else {
                trySelect(thumbnailView);
            }
        } else if (isSelectionMode()) {
            if (!isMultiSelectMode()) {
                postMultiSelectMode(true);
            }
            trySelect(thumbnailView);
        } else {
            openItem(thumbnailView.getItemId());
        }
    }

    protected void trySelect(ThumbnailView thumbnailView) {
        // Views without a bound item or item id are ignored.
        if (thumbnailView.getItem() == null || thumbnailView.getItemId() == null) {
            return;
        }

        if (canSelect(thumbnailView.getItemId())) {
            toggleItem(thumbnailView);
        }
    }

    /**
     * Long click does nothing in selection mode; otherwise it enters multi-select, selects the
     * view if it is not yet marked, and starts drag-to-select from it.
     */
    public void handleLongClick(ThumbnailView thumbnailView) {
        Logger.traceWith(TAG_LOG, () -> longClickMessage());

        if (!isSelectionMode()) {
            if (!isMultiSelectMode()) {
                postMultiSelectMode(true);
            }

            if (!thumbnailView.isMarked()) {
                trySelect(thumbnailView);
            }

            gridView.activateDragToSelect(thumbnailView);
        }
    }

    @Override
    public Disposable startLoading(
        ThumbnailView thumbnailView,
        Record record,
        ThumbnailView.ItemToken itemToken
    ) {
        // Applies the mark setting, record and current selection to the view and rebinds its
        // listeners; no asynchronous work is started, so null is returned in place of a
        // Disposable.
        thumbnailView.setMarksEnabled(areMarksEnabled());
        thumbnailView.bindThumbnail(record, getSyncSource());
        thumbnailView.setItemSelected(isItemSelected(thumbnailView));

        thumbnailView.setOnClickListener(() -> onThumbnailClicked(thumbnailView));

        thumbnailView.setOnLongClickListener(() -> onThumbnailLongClicked(thumbnailView));

        return null;
    }

    @Override
    public void onValue(String value) {
        // Only a changed query is stored and reloads data; passing the same text twice reloads
        // once.
        if (!StringUtil.equal(searchQuery, value)) {
            Logger.traceWith(TAG_LOG, () -> searchFilterMessage(value));

            searchQuery = value;

            reloadData();
        }
    }

    // ----------------- Messages ------------------------

    private static String thumbnailClickMessage(ThumbnailView thumbnailView) {
        return "onThumbnailClicked - id: " + thumbnailView.getItemId();
    }

    private static String searchFilterMessage(String query) {
        return "setting search filter to " + query;
    }

    private static String exitMultiSelectMessage() {
        return "exitMultiSelectMode";
    }

    private static String maxItemsMessage() {
        return "The item is not selectable due to max items count limit";
    }

    private static String longClickMessage() {
        return "onThumbnailLongClicked";
    }

    private static String backPressedMessage() {
        return "Back Pressed";
    }

    // ----------------- Event Handlers ------------------------

    private void onThumbnailClicked(ThumbnailView thumbnailView) {
        handleClick(thumbnailView);
    }

    private void onThumbnailLongClicked(ThumbnailView thumbnailView) {
        handleLongClick(thumbnailView);
    }

    //---------------------------------------------------------

    public enum ItemSelectability {
        SELECTABLE,
        NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT
    }

    public enum ViewOrder {
        DEFAULT,
        BY_CREATION_DATE,
        BY_UPLOAD_DATE,
        BY_MODIFICATION_DATE
    }
}
