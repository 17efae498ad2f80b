/*
 * Handles multi-selection of items in a family grid view and the actions on them. Item data comes
 * from a lazily queried Cursor that reloadData discards, and notifyDataChanged pushes it to the
 * view. Entering multi-select starts a support action mode whose SelectionCallback stores the mode
 * and menu. Selection refreshes then update the mode's title and the import item's visibility.
 * Action items import or remove the selected ids through a FamilyHubActionHandler, and destroying
 * the mode clears it and leaves multi-select.
 */
package com.gallavio.android.controller;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import app.display.BaseScreen;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MetadataThumbnailsGridController;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import refreshable.RefreshableContainer;

import java.util.Vector;

/**
 * A generic controller for handling source members selection
 */
public abstract class MultiselectFamilyController extends MetadataThumbnailsGridController {

    private final static String TAG_LOG = "AndroidFamilyViewController";

    /**
     * Performs the import and remove actions; the inner SelectionCallback reaches it through
     * getSelectionController.
     */
    private final FamilyHubActionHandler selectionController;
    private final ThumbnailsGridView gridView;

    public MultiselectFamilyController(ThumbnailsGridView view, Controller controller) {
        super(view, controller);

        selectionController = new FamilyHubActionHandler(controller);
        gridView = view;
        setMarksEnabled(false);
        registerBusListeners();

    }

    private Cursor cursor;

    private ActionMode actionMode = null;
    private Menu menu;

    @Override
    public ActionMode getDataSource() {
        return actionMode;
    }

    protected abstract Cursor queryCursor();

    /**
     * Queries once and caches the result until resetCursor clears it; if queryCursor returns null,
     * the next call queries again.
     */
    private Cursor getCursor() {
        if (cursor == null) {
            cursor = queryCursor();
        }
        return cursor;
    }

    private void resetCursor() {
        cursor = null;
    }

    /**
     * Check for network connectivity and warn user if no network is available.
     *
     * @return true if there is network connection
     */
    private boolean checkConnectionOrToast() {
        return notifier.isScreenVisible(getContainerScreen(), strings.getString("no_connection_toast"));
    }

    private BaseScreen getContainerScreen() {
        // Returns null when there is no grid view; otherwise returns the grid's container screen
        // cast to BaseScreen.
        return gridView != null ? (BaseScreen) gridView.getContainerUiScreen() : null;
    }

    /**
     * Test if the item view of this controller is currently active.
     *
     * @return true if the control's view is active
     */
    protected boolean isRefreshableViewActive() {
        // True only when the container is a RefreshableContainer whose current refreshable view is
        // this grid.
        Object screen = gridView.getContainerUiScreen();
        if (screen instanceof RefreshableContainer) {
            RefreshableContainer screenCasted = (RefreshableContainer) screen;
            return screenCasted.getCurrentRefreshableView() == gridView;
        }
        return false;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    @Override
    public void onShow() {
        super.onShow();

        unregisterBusListeners();

        pager.setListener(null);
        pager = null;
        listener.stop();
        listener = null;
    }

    @Override
    public void reloadData() {
        // Dropping the cursor first makes getCursor in notifyDataChanged run a fresh query.
        resetCursor();
        notifyDataChanged();
    }

    @Override
    public void refreshSelection() {
        super.refreshSelection();
        // The title is updated only while an action mode exists.
        if (getDataSource() != null) {
            getDataSource().setTitle(buildSelectionTitle());
        }
    }

    @Override
    protected void onMultiSelectEntered() {
        super.onMultiSelectEntered();
        // Action mode starts only from a ScreenBasicFragmentActivity container; otherwise
        // multi-select runs without it.
        if (gridView.getContainerUiScreen() instanceof ScreenBasicFragmentActivity) {
            ScreenBasicFragmentActivity androidFragmentActivity = (ScreenBasicFragmentActivity) gridView.getContainerUiScreen();
            androidFragmentActivity.startSupportActionMode(new SelectionCallback());
        }
    }

    @Override
    protected void onMultiSelectExited() {
        super.onMultiSelectExited();
        // Finishing the mode triggers the callback's onDestroyActionMode; the options menu is then
        // invalidated so the activity rebuilds it.
        if (getDataSource() != null) {
            getDataSource().finish();
        }
        ((Fragment) gridView).getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Shows the import item only when at least one id is selected: 0 selected hides it and 2
     * selected shows it. Nothing changes before an action mode has supplied a menu. Always returns
     * false.
     */
    @Override
    protected boolean updateSelectionState() {

        if(isMultiSelectMode()) {
            boolean hasSelection = selectedIds.size() > 0;

            MenuItem addToMyAccount = menu != null ? menu.findItem(R.id.menuid_multiselect_importToMyAccount) : null;

            if (addToMyAccount != null) {
                addToMyAccount.setVisible(hasSelection);
            }
        }

        return false;
    }

    /**
     * Casts the grid view to AndroidFamilyView to reach its activity. The title is set only when
     * an activity exists and this grid is the active refreshable view, and then on the UI thread.
     */
    @Override
    public void updateActionBar() {

        AppCompatActivity activity = (AppCompatActivity) ((AndroidFamilyView) gridView).getActivity();

        if (activity == null) {
            Logger.info(TAG_LOG, "No AppCompatActivity: updateActionBarTitle aborted");
            return;
        }

        if (!isRefreshableViewActive()) {
            return;
        }

        ActionBar supportActionBar = activity.getSupportActionBar();

            gridView.runOnUIThread(() -> {
                setActionBarTitle(supportActionBar);
            });
        }

    private void setActionBarTitle(ActionBar supportActionBar) {
        String actionBarTitle = getAppName();

        if (actionBarTitle != null) {
            supportActionBar.setTitle(actionBarTitle);
        }
    }

    private String getAppName() {

        return strings.getString("app_name");
    }

    /**
     * With 3 selected, "${N}" in actionbar_items_selected is replaced by "3"; with none,
     * actionbar_select_items is used instead.
     */
    private String buildSelectionTitle() {
        int selectionSize = getSelectedIds().size();
        if (selectionSize > 0) {
            return StringUtil.replaceAllOccurrences(strings.getString("actionbar_items_selected"), "${N}", String.valueOf(selectionSize));
        } else {
            return strings.getString("actionbar_select_items");
        }
    }

    private class SelectionCallback extends BusActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The mode and menu are stored before anything else, so refreshSelection and
            // updateSelectionState can reach them.
            setMenu(menu);
            setActionMode(mode);

            mode.getMenuInflater().inflate(R.menu.menu_multiselect_family, menu);

            MenuItem addToMyAccount = menu.findItem(R.id.menuid_multiselect_importToMyAccount);
            // The import item starts hidden; updateSelectionState shows it once a selection
            // exists.
            addToMyAccount.setVisible(false);

            String title = buildSelectionTitle();
            mode.setTitle(title);

            super.onCreateActionMode(mode, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        /**
         * Both actions require the connection check to pass, pass a copy of the selected ids, and
         * then finish the mode, which ends multi-select through onDestroyActionMode. Returns false
         * for every item.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int id = item.getItemId();

            switch (id) {
                case R.id.menuid_multiselect_importToMyAccount:
                    if(isOnline(MultiselectFamilyController.this)) {
                        getSelectionController(MultiselectFamilyController.this).importItems(new Vector<>(getSelectedIds()), getUiScreen(MultiselectFamilyController.this));
                        if (getDataSource() != null) {
                            getDataSource().finish();
                        }
                    }
                    break;
                case R.id.menuid_multiselect_removeFromFamilyHub:
                    if(isOnline(MultiselectFamilyController.this)) {
                        getSelectionController(MultiselectFamilyController.this).removeItems(new Vector<>(getSelectedIds()), getUiScreen(MultiselectFamilyController.this));
                        if (getDataSource() != null) {
                            getDataSource().finish();
                        }
                    }
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Clearing the stored mode first stops later getDataSource() checks from finishing
            // this mode again.
            setActionMode(null);

            postMultiSelectMode(false);
            updateActionBar();

            super.onDestroyActionMode(mode);
        }
    }

    /**
     * These static accessors give SelectionCallback access to the outer controller's private
     * members.
     */
    static FamilyHubActionHandler getSelectionController(MultiselectFamilyController multiselectFamilyContentController) {
        return multiselectFamilyContentController.selectionController;
    }

    static String getSelectionTitle(MultiselectFamilyController multiselectFamilyContentController) {
        return multiselectFamilyContentController.buildSelectionTitle();
    }

    static BaseScreen getUiScreen(MultiselectFamilyController multiselectFamilyContentController) {
        return multiselectFamilyContentController.getContainerScreen();
    }

    static boolean isOnline(MultiselectFamilyController multiselectFamilyContentController) {
        return multiselectFamilyContentController.checkConnectionOrToast();
    }

    private AndroidFamilyView getFamilyView() {
        return (AndroidFamilyView)gridView;
    }

    /**
     * Sends the current cursor, freshly queried if it was reset, to the view. It then refreshes
     * the action bar title and invalidates the options menu when the view has a container
     * activity.
     */
    @Override
    protected void notifyDataChanged() {
        if(getFamilyView() != null) {
            getFamilyView().updateMetadata(getCursor());
        }
        updateActionBar();

        if(((AndroidFamilyView) gridView).getContainerActivity() != null) {
            ((AndroidFamilyView) gridView).getContainerActivity().supportInvalidateOptionsMenu();
        }
    }
}
