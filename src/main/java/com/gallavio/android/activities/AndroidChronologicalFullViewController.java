/*
 * Keeps a count of selected items that belong to other users when the view is filtered by a
 * collaborative label, and uses it to hide the share and multiselect delete menu entries. The
 * count changes by one in selectItem and deselectId and drops to zero in clearSelectionAndRefresh.
 * In refreshSelectionState it is replaced by the row count of a query that runs on the IO
 * scheduler and reaches onCountLoaded on the main thread. updateSelectionState reads the count
 * together with selectedIds after each successful superclass update. The view order is only stored
 * and returned here.
 */
package com.gallavio.android.activities;

import android.view.MenuItem;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.view.FullSourceView;

import java.util.Map;

import app.mediametadata.MediaMetadataUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import sqlite.CursorValueReader;

public class AndroidChronologicalFullViewController
        extends AndroidFullSourceViewController {

    /**
     * Only changed while isSharedView is true. A deselect of another user's item that was never
     * counted can take it below zero, and updateSelectionState treats any value of zero or less as
     * none. Example: selecting two items of other users gives 2 and hides share; deselecting both
     * gives 0 again.
     */
    private int selectedCount = 0;
    private ThumbnailsGridViewController.ViewOrder viewOrder = ThumbnailsGridViewController.ViewOrder.DEFAULT;


    public AndroidChronologicalFullViewController(FullSourceView fullView, Controller controller) {
        super(fullView, controller);
    }

    /**
     * Called through fromCallable in refreshSelectionState; its result reaches onCountLoaded on
     * AndroidSchedulers.mainThread().
     */
    private CursorValueReader queryItems(MediaSourcePlugin plugin) throws Exception {
        return plugin.getOtherUsersItemsByLabel(getLabelFilter().getId());
    }

    /**
     * Only a collaborative label shows items that other users added.
     */
    private boolean isSharedView() {
        return hasLabelFilter() && getLabelFilter().isCollaborative();
    }

    /**
     * A null cursor leaves the count and the menu untouched. The finally closes the cursor even if
     * getCount throws, and in that case updateSelectionState is not reached.
     */
    private void onCountLoaded(Cursor2 cursor) throws Throwable {
        if (cursor != null) {
            try {
                selectedCount = cursor.getCount();
            } finally {
                cursor.close();
            }

            // Update the selection state with the new count
            updateSelectionState();
        }
    }

    @Override
    public void clearSelectionAndRefresh() {
        //  Reset the counter before calling the super method
        if (isSharedView()) {
            selectedCount = 0;
        }

        super.clearSelectionAndRefresh();
    }

    @Override
    protected boolean updateSelectionState() {
        // Menu items change only when the superclass update succeeds; a false result is returned
        // at once without touching the menu.
        boolean result = super.updateSelectionState();
        if (result) {

            if (isSharedView()) {
                // The share button is displayed only if the selection does not include
                // items created by other users
                boolean isMultiselectShared = selectedIds.size() > 0 && selectedCount <= 0;
                // findItem returns null when the menu lacks the entry, so the visibility change is
                // skipped.
                MenuItem mi = optionsMenu.findItem(R.id.menuid_share);
                if (null != mi) {
                    mi.setVisible(isMultiselectShared);
                }

                // The same rule applies to the delete button
                final boolean isMultiselectDelete = selectedIds.size() > 0 && selectedCount <= 0;
                mi = optionsMenu.findItem(R.id.menuid_multiselect_delete);
                if (null != mi) {
                    mi.setVisible(isMultiselectDelete);
                }
            } else {
                // The share button is displayed only if there is a selection

                final boolean isMultiselect = selectedIds.size() > 0;
                MenuItem mi = optionsMenu.findItem(R.id.menuid_share);
                if (null != mi) {
                    mi.setVisible(isMultiselect);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void refreshSelectionState() {
        super.refreshSelectionState();

        // Reload the count of the items created by other users
        if (isSharedView()) {
            // Without a refreshable plugin the count is not reloaded and keeps its last value.
            MediaSourcePlugin plugin = (MediaSourcePlugin) refreshablePlugin;
            if (plugin == null) {
                return;
            }

            try {

                // The query runs off the main thread, and onCountLoaded runs on the main thread
                // because it changes menu items. Stream errors go to logSelectError; the
                // surrounding catch only sees exceptions thrown while the chain is set up.
                Observable
                        .fromCallable(() -> queryItems(plugin))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((cursor -> onCountLoaded(cursor)),
                                (e) -> logSelectError(e));
            } catch (Exception e) {
                Logger.errorWithCause("AndroidChronologicalFullViewController", () -> selectAllErrorMessage(), e);
            }
        }
    }

    private static void logSelectError(Throwable e) throws Throwable {
        Logger.errorWithCause("AndroidChronologicalFullViewController", () -> selectItemsErrorMessage(), e);
    }

    private static String selectItemsErrorMessage() {
        return "error selecting items " ;
    }

    private static String selectAllErrorMessage() {
        return "Error handling the 'select all'";
    }

    @Override
    public void selectItem(Long itemId) {
        // The count changes before super.selectItem runs, so it is already current when the
        // superclass handles the selection.
        if (isSharedView() && !MediaMetadataUtils.isOwnedByCurrentUser(
                getItemById(itemId))) {
            selectedCount++;
        }

        super.selectItem(itemId);
    }

    @Override
    public void deselectId(Long itemId) {
        if (isSharedView() && !MediaMetadataUtils.isOwnedByCurrentUser(
                getItemById(itemId))) {
            selectedCount--;
        }
        super.deselectId(itemId);
    }

    @Override
    public void restoreExtras(Map<String, Object> properties) {
        super.restoreExtras(properties);
    }

    @Override
    public void saveExtras(Map<String, Object> properties) {
        super.saveExtras(properties);
    }

    @Override
    public boolean canSearch() {
        return true;
    }

    @Override
    public void setViewOrder(ThumbnailsGridViewController.ViewOrder order) {
        viewOrder = order;
    }

    @Override
    public ThumbnailsGridViewController.ViewOrder getViewOrder() {
        return viewOrder;
    }
}
