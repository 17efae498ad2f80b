/*
 * Shows the items of a shared label in a multiselect collection view and adds a "remove from
 * label" action. That action is offered only while none of the selected items is non-owned,
 * meaning its guid differs from the current user account. countedItems holds how many non-owned
 * items the loaded collection has, counted off the main thread after each load. selectedCount
 * tracks how many of them are selected as the selection handler reports changes.
 * updateMultiselectMenu reads selectedCount to show or hide the action, whose title comes from the
 * label icon's suffix and is cached after the first successful lookup. The layout and view order
 * menu items are visible only for labels of type "gallery", and the order dialog switches the
 * collection between upload-date and creation-date sorting.
 */
package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.collection.CollectionItemListener;
import com.gallavio.client.collection.LabelCollection;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.collection.SelectionModel;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelCollectionViewController;
import com.gallavio.client.controller.PlaybackScreen;
import com.gallavio.client.controller.RemoveFromLabelHandler;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Logger;

import app.display.BaseScreen;
import app.dialog.PlatformLocator;
import app.localization.MessageResolver;
import app.plugins.SourceManager;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Vector;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import org.jetbrains.annotations.NotNull;

/**
 * Collection view for a shared label. Items not owned by the current user are
 * counted, so that "remove from label" is offered only when none of them is
 * selected.
 *
 */
public class AndroidSharedLabelCollectionView extends AndroidCollectionView {

    /**
     * Number of selected items whose guid differs from ownerId, kept in step by
     * LabelCollectionListener.
     */
    private int selectedCount = 0;

    /**
     * Number of non-owned items in the loaded collection, written by onLoadCompleted. It stays 0
     * until the first count arrives, so a select all before then leaves selectedCount at 0.
     */
    private int countedItems = 0;

    private enum ViewOrder {
        BY_CREATION_DATE,
        BY_UPLOAD_DATE
    };

    /**
     * Starts at creation date; getIndex turns it into the preselected row of the order dialog.
     */
    private ViewOrder viewOrder = ViewOrder.BY_CREATION_DATE;

    private Labels labels = new Labels();
    
    private SourceManager labelService = Controller.getInstance().getTaskQueue();
    private MessageResolver strings = Controller.getInstance().getStorage();
    /**
     * Account of the current user; items whose guid is not equal to it count as non-owned.
     */
    private String ownerId = Controller.getInstance().getConfiguration().getUserAccount();
    
    /**
     * Filled by getRemoveFromLabelTitle on its first successful lookup and then returned as is;
     * nothing in this view clears it.
     */
    private String cachedRemoveLabelTitle;
    
    /**
     * Wraps the base multiselect handler so that each selection change also updates selectedCount.
     */
    private class LabelCollectionListener extends MultiselectHandler {
        LabelCollectionListener(ItemCollection coll, CollectionItemListener listener) {
            super(coll, listener);
        }

        @Override
        public void clearSelection() {
            selectedCount = 0;
            super.clearSelection();
        }

        @Override
        public void selectAll() {
            // Select all takes the precomputed countedItems as the number of selected non-owned
            // items instead of counting them one by one.
            selectedCount = countedItems;
            super.selectAll();
        }

        @Override
        protected void updateSelection(int position, ThumbnailView thumbnailView, boolean selected) {
            // Only non-owned items move the counter. For example, selecting two non-owned items
            // and one owned item gives selectedCount 2.
            if (!getLabelCollection().getItemGuid(position).equals(ownerId)) {
                if (selected) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }
            }
            super.updateSelection(position, thumbnailView, selected);
        }
    }

    /**
     * Walks every item of the label collection and counts the guids that differ from ownerId.
     * onLoadCompleted runs it on a computation thread.
     */
    private Integer countNonOwnedItems() {
        int count = 0;
        for (int i = 0; i < getLabelCollection().getItemsCount(); i++) {
            String itemOwnerId = getLabelCollection().getItemGuid(i);
            if (!itemOwnerId.equals(ownerId)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Builds the list passed to the remove handler from each selected item's end time, written as
     * decimal text, in the order of the given indexes.
     */
    private List<String> getLabelNames(List<Integer> indexes) {
        List<String> names = new Vector<String>();
        for (int index : indexes) {
            names.add("" + getLabelCollection().getItemData(index).getEndTime());
        }
        
        return names;
    }
    

    @Override
    protected void initSelectionHandler() {
        selectionHandler = new LabelCollectionListener(getCollection(), this);
    }
    
    
    @Override
    public void updateView() {
        super.updateView();
    }
    
    @Override
    protected boolean onMultiselectItemClicked(ActionMode mode, MenuItem item, SelectionModel selection) {
        if (item.getItemId() == R.id.menuid_multiselect_sharedlabel_removefromlabel) {

            // Without cloud features, it shows the no-connection message, closes the action mode
            // and reports the click as not handled.
            if (!PlatformLocator.getFeatures().isCloudEnabled()) {

                final BaseScreen containerUiScreen = (BaseScreen)getContainerUiScreen();
                Controller.getInstance().getConnectionProvider().showMessage(strings.getString("no_connection_toast"));
                mode.finish();
                return false;
            }
            
            List<Integer> selectedItems = selection.getSelectedIndexes();
            // With an empty selection the click falls through to the base class. With a selection
            // but no resolvable label, nothing is removed and the mode stays open, yet the click
            // still counts as handled.
            if (selectedItems.size() > 0) {
                Label currentLabel = getCurrentLabel();
                if (currentLabel != null) {

                    List<String> names = getLabelNames(selectedItems);
                    // The handler is built from the label's icon source, looked up through
                    // labelService, and then removes the named items from the current label.
                    RemoveFromLabelHandler handler = new RemoveFromLabelHandler(labels.getLabelIcon(labelService, currentLabel));
                    handler.removeJoinedLabelItems(names, currentLabel, (BaseScreen)getContainerUiScreen());

                    mode.finish();
                }
                return true;
            }
        }
        return super.onMultiselectItemClicked(mode, item, selection);
    }

    /**
     * Resolves the label from the collection's label guid, or returns null when there is no label
     * collection.
     */
    private Label getCurrentLabel() {
        LabelCollection labelCollection = getLabelCollection();
        if (labelCollection != null) {
            return labels.getLabelByGuid(labelCollection.getLabelGuid());
        } else {
            return null;
        }
    }

    private LabelCollection getLabelCollection() {
        return (LabelCollection)getCollection();
    }

    @Override
    protected void updateMultiselectMenu(Menu menu, int checkedCount) {
        super.updateMultiselectMenu(menu, checkedCount);

        // Shown only when at least one item is checked and none of the checked ones is non-owned.
        // For example, checkedCount 3 with selectedCount 0 shows it, while selectedCount 1 hides
        // it.
        boolean showRemoveFromAlbum = (checkedCount > 0 && selectedCount <= 0);

        MenuItem removeFromAlbum = menu.findItem(R.id.menuid_multiselect_sharedlabel_removefromlabel);
        if (removeFromAlbum != null) {
            removeFromAlbum.setVisible(showRemoveFromAlbum);
            removeFromAlbum.setTitle(getRemoveFromLabelTitle());
        }
    }

    /**
     * Returns the cached title when there is one. Otherwise it builds the title from the icon
     * suffix of the current label and caches it. When no current label is found, the still-null
     * cache value is returned.
     */
    private String getRemoveFromLabelTitle() {
        if (cachedRemoveLabelTitle != null) {
            return cachedRemoveLabelTitle;
        }
        
        try {
            Label currentLabel = getCurrentLabel();
            if (currentLabel != null) {   
                BaseSource icon = labels.getLabelIcon(labelService, currentLabel);
                cachedRemoveLabelTitle = strings.getStringForSuffix("multiselect_btnRemoveFromLabel", icon.getSuffix() );
            }
            return cachedRemoveLabelTitle;

        } catch (Exception e) {
            // Any exception in the lookup is logged with a lazily built message, and the generic
            // title without a suffix is returned instead.
            Logger.errorWithCause(AndroidSharedLabelCollectionView.class.getSimpleName(), () -> getRemoveTitleErrorMessage(), e);
        }

        return strings.getString("multiselect_btnRemoveFromLabel");
    }

    private static String getRemoveTitleErrorMessage() {
        return "Cannot get the title for removeFromAlbum menu item";
    }

    @Override
    protected void showLayoutMenuItem() {

        // The layout item is visible only for labels whose type is "gallery"; a missing label
        // hides it.
        boolean showLayoutMenuItem = getCurrentLabel() != null && getCurrentLabel().getLabelType().equals("gallery");
        layoutMenuItem.setVisible(showLayoutMenuItem);
    }

    @Override
    protected void hideViewOrderMenuItem() {
        if (viewOrderMenuItem != null) {
            // Same "gallery" rule as the layout item, applied only when the view order item
            // exists.
            boolean viewOrderVisible = getCurrentLabel() != null && getCurrentLabel().getLabelType().equals("gallery");
            viewOrderMenuItem.setVisible(viewOrderVisible);
        }
    }

    /**
     * Called when the collection has been updated with the results of an
     * asynchronous collection load.
     *
     * This is overriden so we can count the images that are not owned by the
     * current user in order to deal properly with multiselect (select all
     * takes into account only non owned items).
     *
     * @param result the result of the loading operation.
     */
    @Override
    public void onLoadCompleted(LoadCollectionResult result) {
        super.onLoadCompleted(result);

        // The count runs on the computation scheduler, and the result is stored on the main
        // thread, where the selection handler reads countedItems. If the count fails, the error is
        // logged and countedItems keeps its previous value.
        io.reactivex.rxjava3.core.Observable.fromCallable(() -> countNonOwnedItems())
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    counted -> {setCountedItems(counted);}, 
                    e -> { logLoadError(e); }
            );
    }

    /**
     * Declared to throw Throwable so it matches the RxJava Consumer signature used in
     * onLoadCompleted.
     */
    private void setCountedItems(Integer counted)  throws  Throwable {
        countedItems = counted;

    }

    private static void logLoadError(Throwable throwable)  throws  Throwable {
        Logger.error(AndroidSharedLabelCollectionView.class.getSimpleName(), "error on load completed", throwable);
    }

    @Override
    protected void inflateMultiselectMenu(MenuInflater inflater, Menu menu) {
        super.inflateMultiselectMenu(inflater, menu);

        //Custom menu for the shared album screen.
        inflater.inflate(R.menu.menu_shared_label_collection_multiselect, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The layout item opens the order dialog with the current recycler span info, and the view
        // order item opens the sort dialog. Any other item goes to the base class.
        switch (item.getItemId()) {

            case R.id.menuid_layout: {
                getController().showOrderDialog(getCurrentRecyclerViewSpansInfo());
            }
            return true;

            case R.id.menuid_view_order:

                showOrderViewByDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NotNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        showLayoutMenuItem();

    }

    /**
     * Maps the order to a dialog row: creation date is row 1 and upload date is row 0, matching
     * getSortingItems and applyViewOrder.
     */
    private int getIndex(ViewOrder order) {
        if (order == ViewOrder.BY_CREATION_DATE) {
            return 1;
        }
        return 0;
    }

    /**
     * Row 0 carries the date-modified text and row 1 the date-taken text. This order must stay
     * aligned with getIndex and applyViewOrder.
     */
    private String[] getSortingItems() {
        String orderByDateModified = strings.getString("main_screen_view_order_by_date_modified");
        String orderByDateTaken = strings.getString("main_screen_view_order_by_date_taken");
        return new String[] {orderByDateModified, orderByDateTaken};
    }

    /**
     * Show the view order dialog and change the view order as per user
     * selection.
     * */
    public void showOrderViewByDialog() {
        BaseScreen basescr = (BaseScreen)getContainerUiScreen();
        String[] liststropt = getSortingItems();

        int current = getIndex(viewOrder);

        // The chosen row index is passed straight to applyViewOrder.
        PlatformLocator.getDialogs()
                .showSingleChoiceDialog(
                        basescr.getUiScreen(),
                        strings.getString("main_screen_view_order_by_date"),
                        liststropt,
                        current,
                        strings.getString("dialog_ok"),
                        selected -> applyViewOrder((int) selected)
                );
    }

    @Override
    protected PlaybackScreen createScreenController() {
        return LabelCollectionViewController.create();
    }

    /**
     * Row 0 applies upload-date sorting and row 1 creation-date sorting, and either refreshes the
     * view. Any other value changes nothing but still refreshes. A collection that is not a
     * LabelCollection is left untouched.
     */
    private void applyViewOrder(int viewType) {
        ItemCollection col = getCollection();
        if (col instanceof LabelCollection) {
            LabelCollection labelCollection = (LabelCollection)col;
            if (viewType == 0) {
                labelCollection.setUploadDateSorting();
                viewOrder = ViewOrder.BY_UPLOAD_DATE;
            } else if (viewType == 1) {
                labelCollection.setCreationDateSorting();
                viewOrder = ViewOrder.BY_CREATION_DATE;
            }
            updateView();
        }
    }

    public static AndroidCollectionView createNew() {
            return new AndroidSharedLabelCollectionView();
    }

}
