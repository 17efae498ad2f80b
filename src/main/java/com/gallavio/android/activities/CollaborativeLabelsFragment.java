/*
 * List of labels from the default and shared origins, with a gallery flavor and a document flavor
 * made by the two static factories. createInstance fills the arguments bundle: plugin id, origins,
 * label type, list layout, and whether multiselect is offered, which depends on a server
 * capability. Optional ARG_* booleans, each defaulting to true, can turn off the menu, the empty
 * page, scrolling and per-entry menus. ARG_ENTRIES_COUNT_LIMIT caps the number of entries.
 * Multiselect runs as an action mode; its remove-share action passes the selected ids to the view
 * controller, which closes the mode through a callback.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.display.BaseScreen;
import app.collage.MontagePlayer;
import app.factory.ServiceProvider;
import app.gallery.LabelsAdapter;
import app.gallery.SharedLabelAdapter;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.CollaborativeLabelsViewController;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.source.Labels;

public class CollaborativeLabelsFragment extends LabelsFragment {

    public static final String TAG_FRAGMENT = "com.gallavio.android.activities.CollaborativeLabelsFragment";
    public static final String ARG_MENU_ENABLED = "ARG_MENU_ENABLED";
    public static final String ARG_EMPTY_PAGE_ENABLED = "ARG_EMPTY_PAGE_ENABLED";
    public static final String ARG_SCROLL_ENABLED = "ARG_SCROLL_ENABLED";
    public static final String ARG_ENTRIES_MENU_ENABLED = "ARG_ENTRIES_MENU_ENABLED";
    public static final String ARG_ENTRIES_COUNT_LIMIT = "ARG_ENTRIES_COUNT_LIMIT";

    /**
     * Returns -1 when there are no arguments or no such key; the value is passed straight to the
     * view controller.
     */
    private int getEntriesCountLimit() {
        if (getArguments() != null) {
            return getArguments().getInt(ARG_ENTRIES_COUNT_LIMIT, -1);
        }

        // default entries count limit, no limit
        return -1;
    }

    private static CollaborativeLabelsFragment createInstance(final String type) {
        final Bundle args = new Bundle();
        // Plugin id 2048, the origins pair and the layout settings are the same for both
        // factories; only the label type differs.
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        args.putStringArray("EXTRA_LABELS_VIEW_ORIGINS",
                             new String[]{Labels.Origin.DEFAULT.toString(),Labels.Origin.SHARED.toString()});
        args.putString("EXTRA_LABELS_TYPE",type);

        args.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        args.putString("EXTRA_LAYOUT_TYPE", "LIST");
        // Stores the dimension resource id, not a pixel size.
        args.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", R.dimen.common_preview_pixel_width);

        // supports multi select only if REMOVE_SHARE_MULTIPLE_LABELS is enabled
        args.putBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", isMultiSelectSupported());

        final CollaborativeLabelsFragment fragment = new CollaborativeLabelsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isEmptyPageEnabled() {
        return getBooleanArgument(ARG_EMPTY_PAGE_ENABLED, true);
    }

    private boolean getBooleanArgument(String argName, boolean def) {
        if (getArguments() != null) {
            return getArguments().getBoolean(argName, def);
        }

        return def;
    }

    private boolean isEntriesMenuEnabled() {
        return getBooleanArgument(ARG_ENTRIES_MENU_ENABLED, true);
    }

    private boolean isMenuEnabled() {
        return getBooleanArgument(ARG_MENU_ENABLED, true);
    }

    private boolean isScrollEnabled() {
        return getBooleanArgument(ARG_SCROLL_ENABLED, true);
    }

    public static CollaborativeLabelsFragment getCollaborativeAlbumsFragment() {
        return createInstance("gallery");
    }

    public static CollaborativeLabelsFragment getCollaborativeSetsFragment() {
        return createInstance("docs");
    }

    /**
     * Any Throwable from the capability lookup yields false, so building the fragment never fails
     * on this check.
     */
    public static boolean isMultiSelectSupported() {
        try {
            return ServiceProvider.getServerCapabilities()
                    .isSupported(ServerCaps.Feature.REMOVE_SHARE_MULTIPLE_LABELS);
        }
        catch(Throwable t) {
            return false;
        }
    }

    protected LabelsAdapter createAdapter() {
        return new SharedLabelAdapter((BaseScreen)getContainerUiScreen(), viewController, isEntriesMenuEnabled());
    }

    @NonNull
    @Override
    protected LabelsViewController createViewController() {
        // requireArguments throws if no bundle was set, so the fragment must come from the
        // factories or be given arguments by its creator.
        String t = requireArguments().getString("EXTRA_LABELS_TYPE");
        CollaborativeLabelsViewController collaborativeLabelsViewController = CollaborativeLabelsViewController.create(this, (BaseScreen) getContainerUiScreen(), t, "last_updated", false, getEntriesCountLimit(), (MontagePlayer) MontagePlayer.forFragment(this));
        collaborativeLabelsViewController.setCount(R.drawable.labels_count);
        return collaborativeLabelsViewController;
    }

    @Override
    protected ActionMode.Callback createActionModeCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_multiselect_shared_items, menu);
                adapter.refresh();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Select-none and remove-share show only when something is selected, and
                // select-all hides once every item is selected. For example, with 3 of 3 selected,
                // only select-none and remove-share are visible.
                boolean hasItemsSelected = adapter.hasSelection();
                boolean allItemSelected = adapter.isAllSelected();

                menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(hasItemsSelected);
                menu.findItem(R.id.menuid_multiselect_selectall).setVisible(!allItemSelected);
                menu.findItem(R.id.menuid_multiselect_remove_share).setVisible(hasItemsSelected);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.menuid_multiselect_selectall:
                        adapter.selectAll();
                        // invalidate() runs onPrepareActionMode again, so select-all hides and
                        // select-none and remove-share appear.
                        mode.invalidate();
                        break;

                    case R.id.menuid_multiselect_selectnone:
                        adapter.clearSelection();
                        // Select-none also leaves the mode; onDestroyActionMode then clears the
                        // selection a second time.
                        finishActionMode();
                        break;

                    case R.id.menuid_multiselect_remove_share:
                        // exitSelection is the callback passed to runOnLabels, so the mode stays
                        // open until the controller invokes it.
                        viewController.runOnLabels(adapter.getSelectedIds(), this::exitSelection);
                        break;
                }

                return true;
            }

            private void exitSelection() {
                finishActionMode();
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.clearSelection();
                // Nulling the inherited actionMode field marks that no mode is active.
                actionMode = null;
            }
        };
    }

    @Override
    protected boolean isEmptyList() {
        // With the empty page turned off, the list never reports itself as empty.
        if (!isEmptyPageEnabled()) {
            return false;
        }

        return super.isEmptyList();
    }

    protected boolean supportsSearch() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // With the menu disabled nothing is inflated; otherwise the shared-items menu appears only
        // when multiselect is supported.
        if (!isMenuEnabled()) {
            return;
        }

        if (supportsMultiSelect()) {
            inflater.inflate(R.menu.menu_shared_items, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menuid_enter_multiselect) {
            startActionMode();
            return true;
        }

        // Only the enter-multiselect item is handled here; every other item returns false without
        // reaching super.
        return false;
    }

    /**
     * Left empty, so the inherited menu preparation does not run for this fragment.
     */
    @Override
    public void	onPrepareOptionsMenu(@NonNull Menu menu) {

    }

    @Override
    protected void setupRecyclerView(@NonNull View view) {
        super.setupRecyclerView(view);

        if (!isScrollEnabled()) {
            // Turning scrolling off here only removes the overscroll effect at the list edges.
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // Set after super's setup, so this vertical linear layout manager replaces any layout
        // manager set there.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

}
