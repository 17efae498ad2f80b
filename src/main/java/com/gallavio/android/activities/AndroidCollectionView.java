package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.controller.BusActionModeCallback;
import com.gallavio.client.collection.CollectionItemListener;
import com.gallavio.client.collection.CollectionLoadListener;
import com.gallavio.client.collection.CollectionRegistry;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.collection.SaveToDeviceController;
import com.gallavio.client.collection.SelectionModel;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PlaybackScreen;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.display.BaseScreen;
import app.display.ScreenNavigator;
import app.gallery.CollectionRecyclerAdapter;
import app.plugins.SyncSource;
import app.dialog.PlatformLocator;
import views.LabelCollectionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract screen implementing {@link CollectionView}. It shows the items of an {@link ItemCollection}.
 */
public abstract class AndroidCollectionView extends AndroidThumbnailsGridView implements
        CollectionLoadListener, CollectionItemListener, LabelCollectionView {

    /**
     * Extra parameter with the collection Id ( extra type is Long).
     */
    public static String EXTRA_PARAM_COLLECTION_ID = "EXTRA_PARAM_COLLECTION_ID";
    /**
     * Holds the ordinal of a ThumbnailsGridView.LayoutType as an int, written by withLayoutType
     * and read by getLayoutType. Reordering the enum constants changes what stored values mean.
     */
    public static String EXTRA_PARAM_LAYOUT_TYPE = "EXTRA_PARAM_LAYOUT_TYPE";

    /**
     * Stays null until createAdapter runs. updateMultiselectMenu, openCollectionItem and the
     * selection handler all rely on that having happened.
     */
    private ItemCollection collection;
    protected SelectionModel selectionHandler;

    // Currently active (if any) actionMode
    private ActionMode actionMode;
    private PlaybackScreen screenController;

    /**
     * While an action mode is active, the title shows the selection state. Otherwise it shows the
     * app name. The action bar may be null.
     */
    private void updateActionBarTitle(ActionBar actionBar) {
        if (actionMode != null) {
            actionMode.setTitle(getTitleText(true));
        } else if (actionBar != null) {
            actionBar.setTitle(getTitleText(false));
        }
    }

    private static String cannotUpdateViewMessage() {
        return "Cannot update the view";
    }

    /**
     * Does nothing once the fragment has no activity. The action bar is read here, and the title
     * change is posted through runOnUIThread.
     */
    private void refreshActionBarTitle() {

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        final ActionBar actionBar = activity.getSupportActionBar();
        runOnUIThread(() -> updateActionBarTitle(actionBar));

    }

    private ItemCollection createCollectionModel() {
        ItemCollection collection = CollectionRegistry.get(getCollectionId());

        return collection;
    }

    /**
     * Reuses any existing arguments so that withCollectionId and withLayoutType can be chained
     * without dropping each other's values.
     */
    private Bundle ensureArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        return arguments;
    }

    /**
     * Returns -1 when no id was set. getArguments() is not null-checked, so withCollectionId or
     * withLayoutType must have been called first.
     */
    private long getCollectionId() {
        return getArguments().getLong(EXTRA_PARAM_COLLECTION_ID, -1);
    }

    /**
     * The first switch is a connectivity gate: every item except select all and select none needs
     * a connection. Without one it shows an error, calls mode.finish() and returns false. The second
     * switch runs the action. Unknown ids also end in mode.finish() and false.
     */
    protected boolean onMultiselectItemClicked(ActionMode mode,
            MenuItem item, SelectionModel model) {
        switch (item.getItemId()) {
        case R.id.menuid_multiselect_selectall:
        case R.id.menuid_multiselect_selectnone:
            break;
        default:
            if (!PlatformLocator.getFeatures().isCloudEnabled()) {
                BaseScreen ui = (BaseScreen) getContainerUiScreen();
                Controller.getInstance().getConnectionProvider().showError(ui,
                        messageResolver.getString("no_connection_toast"));
                mode.finish();
                return false;
            }
            break;
        }
        switch (item.getItemId()) {
        case R.id.menuid_multiselect_download: {
            List selectedItemIds = model.getSelectedIndexes();
            SaveToDeviceController controller = new SaveToDeviceController();
            // The selected indexes are copied into a new list before being handed to the
            // controller.
            controller.saveWithBandwidthCheck(new ArrayList<>(selectedItemIds), collection, (BaseScreen) getContainerUiScreen());
            mode.finish();
            return true;
        }
        case R.id.menuid_multiselect_selectall:
            model.selectAll();
            return true;
        case R.id.menuid_multiselect_selectnone:
            model.clearSelection();
            return true;

        default:
            break;
        }
        mode.finish();
        return false;
    }

    /**
     * Download is visible only when at least one item is selected. Select all and select none are
     * never shown together. For example, 2 of 3 selected shows select all, and 3 of 3 shows select
     * none. An empty collection with 0 selected counts as all selected.
     */
    protected void updateMultiselectMenu(Menu menu, int selected) {
        boolean showDownload = selected > 0;
        boolean allSelected = selected == collection.getItemsCount();

        MenuItem downloadMenu = menu.findItem(R.id.menuid_multiselect_download);
        if (downloadMenu != null) {
            downloadMenu.setVisible(showDownload);
        }

        MenuItem selectAll = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem deselectAll = menu.findItem(R.id.menuid_multiselect_selectnone);
        if (selectAll != null && deselectAll != null) {
            if (allSelected) {
                selectAll.setVisible(false);
                deselectAll.setVisible(true);
            } else {
                selectAll.setVisible(true);
                deselectAll.setVisible(false);
            }
        }
    }

    /**
     * SelectionModel that keeps the adapter, the title and the action mode menu in step with the
     * selection.
     */
    protected class MultiselectHandler extends SelectionModel {

        ActionModeCallback actionModeCallback;

        MultiselectHandler(ItemCollection collection, CollectionItemListener listener) {
            super(collection, listener);
        }

        private void refreshMenu() {
            if (actionModeCallback != null && actionModeCallback.getMenu() != null) {
                Menu menu = actionModeCallback.getMenu();
                int selected = selectionHandler.getSelectedCount();
                updateMultiselectMenu(menu, selected);
            }
        }

        /**
         * A full refresh is used because select all and clear selection can change the checked
         * state of every item.
         */
        private void notifyAdapterChanged() {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void clearSelection() {
            super.clearSelection();
            notifyAdapterChanged();
        }

        @Override
        public void selectAll() {
            super.selectAll();
            notifyAdapterChanged();
        }

        @Override
        protected void onSelectionChanged() {
            super.onSelectionChanged();
            refreshActionBarTitle();
            refreshMenu();
        }

        /**
         * Entering selection mode creates a fresh callback and starts an action mode on the
         * container activity. onDestroyActionMode sets actionMode to null before calling
         * setSelectionMode(false), so the else branch skips actionMode.finish() and only clears the
         * selection.
         */
        @Override
        public void setSelectionMode(boolean value) {
            super.setSelectionMode(value);

            if (value) {
                actionModeCallback = new ActionModeCallback() {
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        actionMode = null;
                        setSelectionMode(false);
                        super.onDestroyActionMode(mode);
                    }
                };
                ((ScreenBasicFragmentActivity) getContainerUiScreen()).startSupportActionMode(actionModeCallback);
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                    actionModeCallback = null;
                }
                clearSelection();
            }

        }
    }

    /**
     * Keeps the menu so refreshMenu can update it later. getMenu returns null until b has run.
     */
    private class ActionModeCallback extends BusActionModeCallback {
        private Menu menu;

        // Keeps the menu and the action mode, inflates the multiselect entries and refreshes the title
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            this.menu = menu;
            actionMode = mode;

            MenuInflater inflater = mode.getMenuInflater();
            inflateMultiselectMenu(inflater, menu);

            refreshActionBarTitle();
            super.onCreateActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode,
                MenuItem item) {
            return onMultiselectItemClicked(mode, item, selectionHandler);
        }

        public Menu getMenu() {
            return menu;
        }
    }

    /**
     * Most hooks are empty here. Loading and selection are driven by CollectionRecyclerAdapter and
     * MultiselectHandler instead, and search is disabled.
     */
    @Override
    protected ThumbnailsGridViewController createController() {
        return new ThumbnailsGridViewController(this, Controller.getInstance()) {
            @Override
            protected void openItem(Long itemId) {

            }

            @Override
            public boolean canSearch() {
                return false;
            }

            @Override
            public Object getDataSource() {
                return null;
            }

            @Override
            protected boolean updateSelectionState() {
                return false;
            }

            @Override
            public void reloadData() {

            }

            @Override
            public void updateActionBar() {

            }

            @Override
            protected void notifyDataChanged() {

            }

            @Override
            public SyncSource getSyncSource() {
                return null;
            }

        };

    }

    /**
     * Order matters: the collection must be resolved before initSelectionHandler, because
     * MultiselectHandler is built with it. The adapter then receives both the collection and the
     * handler.
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {

        collection = createCollectionModel();
        initSelectionHandler();
        return new CollectionRecyclerAdapter((BaseScreen) getContainerUiScreen(), getLayoutType(), collection, getGridLayoutInfo().getColumn()).setSelectionListener(selectionHandler).setLoadListener(this);

    }

    @Override
    protected int getRefreshablePluginId() {
        return 0;
    }

    /**
     * Falls back to Grid when no layout type extra was set.
     */
    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        if (getArguments().containsKey(EXTRA_PARAM_LAYOUT_TYPE)) {
            return ThumbnailsGridView.LayoutType.fromOrdinal(getArguments().getInt(EXTRA_PARAM_LAYOUT_TYPE));
        } else {
            return ThumbnailsGridView.LayoutType.Grid;
        }

    }

    @Override
    public SyncSource getRefreshablePlugin() {
        return null;
    }

    /**
     * Pushes the new column count into the adapter and into whichever grid layout manager is in
     * use, then refreshes everything. Any other layout manager only gets the adapter update.
     */
    @Override
    protected void applyColumnCount(boolean recreateAdapter) {
        super.applyColumnCount(recreateAdapter);
        ((CollectionRecyclerAdapter) recyclerView.getAdapter())
                .setColumnCount(getGridLayoutInfo().getColumn());
        RecyclerView.LayoutManager layoutManager =
                recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(getGridLayoutInfo().getColumn());
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setSpanCount(getGridLayoutInfo().getColumn());
        }
        recyclerView.getAdapter().notifyDataSetChanged();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup container,
            Bundle savedInstanceState) {
        // The screen controller is created after the view and attached to this screen. onDestroy
        // releases it. The null check there covers destruction before onCreateView ran.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setMenuCastVisibility(false);
        screenController = createScreenController();
        screenController.attachPlayback(this);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (screenController != null) {
            screenController.destroy();
        }
    }

    /**
     * emptyView holds only the progress view added by onLoadStarted. It is cleared and hidden on
     * success and error alike. On error, the result's message is looked up as a localization key.
     */
    @Override
    public void onLoadCompleted(LoadCollectionResult result) {
        //Clear the loading progress
        emptyView.removeAllViews();
        emptyView.setVisibility(View.GONE);
        if (result.getStatus() == LoadCollectionResult.Status.Error) {
            Controller.getInstance().getConnectionProvider().showMessage(messageResolver.getString(result.getErrorMessage()));
        }
    }

    /**
     * Each call adds one progress view to emptyView. onLoadCompleted removes all of them.
     */
    @Override
    public void onLoadStarted() {
        emptyView.setVisibility(View.VISIBLE);
        View.inflate(getContainerActivity(), R.layout.vwprogress, emptyView);
    }

    /**
     * Called when a menu item from the options menu is selected.
     *
     * @param item the selected item from the menu.
     * @return true if the selected menu item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case R.id.menuid_enter_multiselect:
            selectionHandler.setSelectionMode(true);
            return true;

        // Home is routed to onBackPressed, whose result is ignored.
        case android.R.id.home:
            onBackPressed();
            return true;

        default:
            break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Open the preview screen of the item selected.
     */
    @Override
    public void openCollectionItem(final int itemIndex) {

        // Files open the file preview and every other view type opens the media preview. Both get
        // this screen's collection id and the tapped index.
        final ScreenNavigator uiMovieRouter = Controller.getInstance().getConnectionProvider();
        Bundle extras = new Bundle();
        extras.putLong(AndroidCollectionItemPreview.EXTRA_PARAM_COLLECTION_ID, getCollectionId());
        extras.putInt(AndroidCollectionItemPreview.EXTRA_PARAM_COLLECTION_POSITION, itemIndex);

        if (ViewTypes.ViewType.FILE.equals(collection.getItemViewType(itemIndex))) {
            uiMovieRouter.openScreen(
                    Controller.ScreenID.COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID,
                    extras
            );
        } else {
            uiMovieRouter.openScreen(
                    Controller.ScreenID.COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID,
                    extras
            );
        }
    }

    @Override
    public void reportSessionToMonitor() {

    }

    /**
     * The "${N}" placeholder is replaced by the count: with 3 selected, "${N}" becomes "3". With
     * none selected, the select prompt is shown instead.
     */
    protected String getTitleText(boolean allowsMultipleSelection) {
        String title;
        if (allowsMultipleSelection) {
            int selectedCount = selectionHandler.getSelectedCount();
            if (selectedCount > 0) {
                title = StringUtil.replaceAllOccurrences(messageResolver.getString("actionbar_items_selected"),
                        "${N}", String.valueOf(selectedCount));
            } else {
                title = messageResolver.getString("actionbar_select_items");
            }
        } else {
            title = messageResolver.getString("app_name");
        }
        return title;
    }

    /**
     * Called from createAdapter after the collection is set. Overrides must not run before that.
     */
    protected void initSelectionHandler() {
        selectionHandler = new MultiselectHandler(collection, this);
    }

    /**
     * Reloads the collection shown by the adapter.
     */
    @Override
    public void updateView() {
        // Failures are logged, not rethrown. The log message is supplied lazily.
        try {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                CollectionRecyclerAdapter collectionRecyclerAdapter = (CollectionRecyclerAdapter) recyclerView.getAdapter();
                if (collectionRecyclerAdapter == null) {
                    return;
                }
                collectionRecyclerAdapter.reloadCollection();
            }
        } catch (Exception e) {
            Logger.errorWithCause("AndroidCollectionView", AndroidCollectionView::cannotUpdateViewMessage, e);
        }
    }

    @Override
    public void updateEmptyView(boolean b) {

    }

    /**
     * Sets the id of the collection to show.
     */
    public AndroidCollectionView withCollectionId(long collectionId) {
        // Returns this so it can be chained with withLayoutType.
        Bundle arg = ensureArguments();
        arg.putLong(EXTRA_PARAM_COLLECTION_ID, collectionId);
        setArguments(arg);
        return this;
    }

    public AndroidCollectionView withLayoutType(ThumbnailsGridView.LayoutType layoutType) {
        Bundle arg = ensureArguments();
        arg.putInt(EXTRA_PARAM_LAYOUT_TYPE, layoutType.ordinal());
        setArguments(arg);
        return this;
    }

    protected abstract PlaybackScreen createScreenController();

    protected ItemCollection getCollection() {
        return collection;
    }

    protected void inflateMultiselectMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.menu_collection_multiselect, menu);
    }
}
