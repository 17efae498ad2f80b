/*
 * Base activity that hosts a pager fragment for one source, picked by the plugin ID the subclass
 * supplies, and wires search, upload and activity results for it. onCreate inflates the layout,
 * reuses or creates the pager fragment under its class-name tag, and binds the search view. A
 * label result adds items to a chosen or new label after closing the grid's action mode. A save-to
 * result passes the chosen file to the current grid's importer. The current grid is found only
 * when the hosted fragment is a TabbedScreen.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.controller.ManualBackupLauncher;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.search.SearchViewBinder;
import com.gallavio.util.Logger;

import app.display.FileImporter;
import app.display.BaseScreen;

import app.plugins.SourceManager;
import app.plugins.SyncSource;

import widget.TabbedScreen;

import java.io.File;

public abstract class SourcePagerScreen extends ScreenBasicFragmentActivity {

    /**
     * Pager fragment in the container, either restored by tag or created in onCreate; every lookup
     * of the current grid goes through it.
     */
    protected Fragment currentFragment;

    private ThumbnailsGridView getCurrentGridView() {
        TabbedScreen pagerFragment = getPagerFragment();
        return pagerFragment != null ? pagerFragment.getCurrentTabView() : null;
    }

    /**
     * The plugin ID is stored under REFRESHABLE_PLUGIN_ID_PARAM, the key SourceSelectionFragment
     * also reads; subclasses can override this to supply another fragment.
     */
    protected Fragment createPagerFragment() {
        Fragment fragment = new AndroidSourcePagerView();
        Bundle bundle = new Bundle();
        bundle.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getPluginId());
        fragment.setArguments(bundle);
        return fragment;
    }

    private SearchView getSearchView() {
        return findViewById(R.id.searchView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class first runs and removes any runnable registered for this request code; the
        // branches below then handle two further request codes.
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 123 carries a label choice: RESULT_LABEL_SELECTED adds the items to an
        // existing label, RESULT_CREATE_NEW_LABEL creates a label with them, and any other result
        // is ignored. data must be non-null when the result is RESULT_OK.
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                    // The user selected a label, add the items to it
                    closeActionMode();
                    // The action mode is finished before the items are handed over, which ends the
                    // grid's selection mode.
                    ActivityResultUtils.
                            addItemsToLabel(data, (BaseScreen) getUiScreen(), Controller.getInstance());
                } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                    // The user chose to create a new label
                    closeActionMode();
                    ActivityResultUtils.
                            createLabelWithItems(data, (BaseScreen) getUiScreen(), Controller.getInstance());
                }
            }
        } else if(requestCode == Controller.ScreenID.SAVE_TO_SCREEN_ID.ordinal()) {
            // The save-to screen's ScreenID ordinal serves as the request code. The selected File
            // arrives as a serializable extra and goes to the current grid's importer together
            // with PARAM_BWS_FORCED, which is false when absent.
            if (resultCode == RESULT_OK) {

                if(data.hasExtra("RESULT_PATH_SELECTED")) {
                    File selectedFile = (File) data.getSerializableExtra("RESULT_PATH_SELECTED");
                    // The log message is built only when debug logging is enabled.
                    if (Logger.isLoggable(Logger.DEBUG)) {
                        Logger.debugWith("SourcePagerScreen", () -> getSelectedPathMessage(selectedFile));
                    }
                    FileImporter fileImporter = getSaveToResultReceiver();
                    // When no grid is shown there is no importer, and the selected file is
                    // dropped.
                    if (fileImporter != null) {
                        boolean bwsForced = data.getBooleanExtra("PARAM_BWS_FORCED", false);
                        fileImporter.importFile(selectedFile, this, bwsForced);
                    }
                }
            }
        }

    }

    /**
     * Opens the search screen for the source that matches getPluginId, starting with an empty
     * query; onCreate binds it as the search view's callback.
     */
    private void launchSearch() {
        Controller controller = Controller.getInstance();
        SourceManager sourceManager = controller.getTaskQueue();
        SyncSource currentSource = sourceManager.getSourceById(getPluginId());
        controller.getConnectionProvider().openSearchScreen(this, currentSource, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sourcepager_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fm = getSupportFragmentManager();
        // Reuses a pager fragment the fragment manager restored after recreation, so a second copy
        // is never added to the container.
        currentFragment = fm.findFragmentByTag(SourcePagerScreen.class.getSimpleName());
        if (currentFragment == null) {
            currentFragment = createPagerFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.common_fragmentcontainer, currentFragment, SourcePagerScreen.class.getSimpleName());
            transaction.commit();
        }

        // The action bar comes from the toolbar set just above, so it is used here without a null
        // check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tapping the search view runs launchSearch; the hints come from the subclass's
        // repository.
        new SearchViewBinder(getSearchView(), this::launchSearch).showHint(getSearchHintsRepository());
    }

    private static String getSelectedPathMessage(File file) {
        return "Selected path result: " + file.getPath();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        switch (id) {
            // The upload item starts a manual backup of this screen's source; the up arrow acts
            // like back.
            case R.id.menuid_fullsource_upload:
                uploadFullSource();
                result = true;
                break;
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void uploadFullSource() {
        Controller controller = Controller.getInstance();
        SourceManager sourceManager = controller.getTaskQueue();
        SyncSource source = sourceManager.getSourceById(getPluginId());
        new ManualBackupLauncher().startBackupFromActivity(source, this);
    }

    /**
     * Close the action mode of the current grid
     */
    private void closeActionMode() {
        ThumbnailsGridView gridView = getCurrentGridView();
        if (gridView != null) {
            // The grid controller's data source is cast to ActionMode, and finishing it leaves
            // selection mode.
            ActionMode actionMode = (ActionMode) gridView.getController().getDataSource();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    protected abstract com.gallavio.search.SearchHintsRepository getSearchHintsRepository();

    /**
     * Returns null when the pager fragment is not a TabbedScreen. getCurrentGridView,
     * closeActionMode and getSaveToResultReceiver then find no grid.
     */
    protected TabbedScreen getPagerFragment() {
        if (currentFragment instanceof TabbedScreen) {
            return (TabbedScreen) currentFragment;
        }
        return null;
    }

    @Override
    abstract public Controller.ScreenID getScreenId();

    abstract protected int getPluginId();

    /**
     * Returns null when no grid is shown or its controller is null. The controller is cast to
     * FullSourceViewController.
     */
    public FileImporter getSaveToResultReceiver() {
        ThumbnailsGridView gridView = getCurrentGridView();
        if(gridView != null) {
            // The controller must be a FullSourceViewController here; its sync helper serves as
            // the FileImporter.
            FullSourceViewController controller = (FullSourceViewController) gridView.getController();
            if(controller != null) {
                return controller.getSyncHelper();
            }
        }
        return null;
    }

}
