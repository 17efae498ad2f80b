/*
 * Shows a source's labels in a RecyclerView as a list or a grid, set up from fragment arguments,
 * and handles creating, renaming, merging and filling labels. onCreate resolves the source from
 * the plugin id argument and builds a LabelsViewController. onCreateView then builds the adapter
 * and layout manager, and the controller pushes label cursors back through setLabels, which swaps
 * them into the adapter on the UI thread. Label clicks come back from the view controller and
 * either toggle multi-select, notify a LabelSelectionListener, or are dispatched to the connection
 * provider. Picking items or a cover launches AndroidPickItemsFromSource, with pendingLabel
 * holding the destination label until onActivityResult consumes it.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.UiUtils;
import com.gallavio.android.controller.LabelControllerFactory;
import com.gallavio.client.controller.ActivityEventHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.ui.view.LabelPickItemsHandler;
import com.gallavio.util.Logger;

import app.display.ScrollableScreen;
import app.display.LabelSelectionListener;
import app.display.BaseScreen;
import app.display.ItemScrollable;
import app.display.MainScreen;

import app.collage.MontagePlayer;

import views.LabelRenameView;
import views.LabelsView;

import java.util.HashMap;
import java.util.LinkedHashMap;

import listeners.LabelsListener;

import app.gallery.LabelsAdapter;

import app.localization.MessageResolver;
import app.dialog.PlatformLocator;
import app.cast.ChromecastMenuHelper;
import app.factory.ServiceProvider;
import app.android.CursorUtils;
import analytics.AnalyticsManager;
import upload.UploadAction;
import app.util.Callback;
import sqlite.CursorValueReader;

public class LabelsFragment extends BasicFragment implements LabelsView, LabelPickItemsHandler, LabelRenameView, LabelsViewController.LabelClickListener, ScrollableScreen, ItemScrollable, LabelsListener {

    /**
     * Current sort shown in the order dialog; applyViewOrder turns each value into the sort field
     * map given to the view controller.
     */
    private enum ViewOrder {
        BY_NAME,
        BY_MODIFICATION_DATE
    }

    public static final String EXTRA_LABELS_PROVIDER_TYPE = "EXTRA_LABELS_PROVIDER_TYPE";
    public static final String EXTRA_LAYOUT_TYPE = "EXTRA_LAYOUT_TYPE";
    public static final String EXTRA_LABELS_TYPE = "EXTRA_LABELS_TYPE";
    public static final String EXTRA_IS_LABEL_PICKER = "EXTRA_IS_LABEL_PICKER";
    public static final String EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE = "EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE";
    public static final String EXTRA_EXCLUDED_LABEL_ID = "EXTRA_EXCLUDED_LABEL_ID";
    /**
     * String array of Labels.Origin names; the options menu is inflated only if one of them parses
     * to DEFAULT.
     */
    public static final String EXTRA_LABELS_VIEW_ORIGINS = "EXTRA_LABELS_VIEW_ORIGINS";
    /**
     * Optional pixel width per grid cell; when absent, the dimension loaded in onCreate into
     * minCellSize is used.
     */
    public static final String EXTRA_LAYOUT_MIN_CELL_SIZE = "EXTRA_LAYOUT_MIN_CELL_SIZE";
    /**
     * Accepted values of EXTRA_LAYOUT_TYPE; createLayoutManager treats any other value, or a
     * missing one, as LIST.
     */
    public static final String LAYOUT_TYPE_LIST = "LIST";
    public static final String LAYOUT_TYPE_GRID = "GRID";

    protected Controller controller;
    protected BaseSource source;
    protected RecyclerView recyclerView;
    private ViewGroup emptyView;
    protected LabelsAdapter adapter;
    //when we pick item from source, the pending label store the destination label
    private Label pendingLabel;

    /**
     * Only onChanged is overridden, so the empty view is re-evaluated on full data-set changes
     * such as notifyDataSetChanged, not on item-range notifications.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyViewVisibility();
        }
    };

    /**
     * Becomes true from the EXTRA_IS_LABEL_PICKER argument or as soon as a LabelSelectionListener
     * is notified; while true, clicks are not dispatched further. It is reset in onDetach.
     */
    protected boolean labelPicker = false;
    /**
     * Non-null exactly while multi-select is active; isMultiSelectOn reads it, and both
     * finishActionMode and onDestroyActionMode set it back to null.
     */
    protected androidx.appcompat.view.ActionMode actionMode;
    private ViewOrder viewOrder = ViewOrder.BY_NAME;
    private RecyclerView.OnLayoutChangeListener layoutChangeListener;
    /**
     * Fallback minimum cell width, read from a dimension resource in onCreate.
     */
    private int minCellSize;


    /**
     * The view controller
     */
    protected LabelsViewController viewController;
    private ViewGroup loadingView;

    private String[] viewOrigins;

    /**
     * Runs only for grid layouts. The span change is posted so that it happens after the pending
     * layout pass, when the layout manager's width reflects the new bounds.
     */
    private void adjustGridSpan() {
        if (LAYOUT_TYPE_GRID.equals(getArguments().getString(EXTRA_LAYOUT_TYPE))) {
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.post(() -> applySpanCount(layoutManager));
        }
    }

    private void applySpanCount(GridLayoutManager layoutManager) {
        // The span count follows the current width; see calculateSpanCount for the arithmetic.
        layoutManager.setSpanCount(calculateSpanCount(layoutManager.getWidth()));
    }

    private void updateEmptyViewVisibility() {
        if (isEmptyList()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the sort map with a single field and reloads. Name sorting maps "name" to true and
     * date sorting maps "last_updated" to false. The finally block records the new order even if
     * the reload throws, so the order dialog preselects what the user chose.
     */
    private void applyViewOrder(ViewOrder newOrder) {
        try {
            LinkedHashMap<String, Boolean> sortFields = new LinkedHashMap();
            if (newOrder == ViewOrder.BY_NAME) {
                sortFields.put("name", true);
            } else if (newOrder == ViewOrder.BY_MODIFICATION_DATE) {
                sortFields.put("last_updated", false);
            }
            viewController.withSortFields(sortFields);
            viewController.reloadLabels();
        } finally {
            viewOrder = newOrder;
        }

    }

    /**
     * Integer division gives the number of whole cells that fit, with a floor of one. For example,
     * a width of 1000 with a 300 minimum gives 3 spans, and a width of 200 gives max(1, 0) = 1.
     */
    private int calculateSpanCount(int width) {
        return Math.max(1, width / getMinCellSize());
    }

    private int getMinCellSize() {
        return getArguments().getInt(EXTRA_LAYOUT_MIN_CELL_SIZE, minCellSize);
    }

    /**
     * Scans the origin strings for DEFAULT. Strings that fail to parse are skipped rather than
     * ending the scan, so {"bogus", DEFAULT} still returns true.
     */
    private boolean hasDefaultOrigin(String[] viewOrigins) {
        for (String origin : viewOrigins) {
            try {
                Labels.Origin labelOrigin = Labels.Origin.from(origin);
                if (labelOrigin.equals(Labels.Origin.DEFAULT)) {
                    return true;
                }
            } catch (Labels.Origin.InvalidOriginException e) {
                // nothing to do
            }
        }
        return false;
    }

    /**
     * Inflates the large placeholder layout into emptyView and fills its title and text from the
     * view controller; updateEmptyViewVisibility later only toggles the view's visibility.
     */
    private void showEmptyPlaceholder(ViewGroup emptyView) {
        View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, emptyView);

        TextView lblTitle = emptyView.findViewById(R.id.sourceviewplaceholder_lblTitle);
        TextView lblPlaceholder = emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        ImageView imgPlaceholder = emptyView.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

        lblTitle.setText(viewController.getEmptyTitle());
        lblPlaceholder.setText(viewController.getEmptyText());
        imgPlaceholder.setImageResource(viewController.getItemCount());
    }

    /**
     * The null checks allow the loading layout to omit the title or the image.
     */
    private void showLoadingPlaceholder() {
        TextView lblTitle = loadingView.findViewById(R.id.sourceviewloadingplaceholder_lblTitle);
        if (lblTitle != null) {
            lblTitle.setText(viewController.getLoadingText());
        }
        ImageView imgPlaceholder = loadingView.findViewById(R.id.sourceviewloadingplaceholder_imgPlaceholder);
        if (imgPlaceholder != null) {
            imgPlaceholder.setImageResource(viewController.getTotalCount());
        }
    }

    /**
     * The create path prompts for a name; once the name is accepted and unique, it opens the item
     * picker in CREATE mode with the named label as destination.
     */
    public void promptLabelNameAndCreate(Label label) {
        promptLabelNameAndDoAction(label, controller.getStorage().getStringForSuffix("create_label_dialog_title", source.getLabel()),
                controller.getStorage().getString("dialog_create"), l -> launchCreateItems(l));
    }

    private void launchCreateItems(Label label) {
        launchPickItemsActivity(label, LaunchPickItemOption.CREATE);
    }

    /**
     * Shared by create and rename. Checks connectivity first, then opens an input dialog prefilled
     * with the label's current name, whose confirm button feeds the entered text to
     * createLabelWithName through submitLabelName.
     */
    public void promptLabelNameAndDoAction(Label label, String title, String buttonLabel, Callback<Label> doAction) {
        if (!checkConnection()) {
            return;
        }
        MessageResolver storage = controller.getStorage();
        String initialText = label.getName();
        PlatformLocator.getDialogs().showInputDialog(getActivity(),
                title,
                initialText,
                false,
                buttonLabel,
                l -> submitLabelName(storage, label, doAction, l),
                storage.getString("dialog_cancel"), null
        );
    }

    /**
     * Runs the name handling immediately on the calling thread; the Runnable only wraps the call.
     */
    private void submitLabelName(MessageResolver storage, Label label, Callback<Label> doAction, String labelName) {
        Runnable task = () -> {
            createLabelWithName(labelName, storage, label, doAction);
        };
        task.run();
    }

    /**
     * Connectivity is checked again because time passes while the dialog is open. The name is
     * trimmed, so "  " becomes empty and is rejected with a toast. A name matching an existing
     * label ignoring case is also rejected; otherwise the label is renamed in place and passed to
     * the action.
     */
    private void createLabelWithName(String enteredName, MessageResolver storage, Label label, Callback<Label> doAction) {
        if (!checkConnection()) {
            return;
        }
        String finalName = enteredName.trim();
        if (finalName.isEmpty()) {
            controller.getConnectionProvider().showToast(storage.getStringForSuffix("prompt_label_name_empty_name", source.getLabel()));
            return;
        }
        //check label existe with same name
        boolean labelNameThere = isLabelNameThere(finalName);
        if (labelNameThere) {
            controller.getConnectionProvider().showToast(storage.getStringForSuffix("prompt_label_name_already_exists", source.getLabel()));
            return;
        } else {
            label.setName(finalName);
            doAction.accept(label);
        }
    }

    @Override
    public void promptLabelNameAndRename(Label label) {
        promptLabelNameAndDoAction(label, controller.getStorage().getStringForSuffix("rename_label_dialog_title", source.getLabel()),
                controller.getStorage().getString("dialog_rename"), l -> renameLabel(l));
    }

    /**
     * The label already carries the new name set by createLabelWithName, so the view controller
     * receives the edited label.
     */
    private void renameLabel(Label label) {
        viewController.editLabel(label);
    }

    /**
     * Unwraps the underlying Android cursor for the adapter. If no adapter exists yet, the
     * incoming cursor is closed instead of being dropped while still open.
     */
    private void swapLabelCursor(Cursor2 labels) {
        if (adapter != null) {
            adapter.changeCursor(((CursorValueReader) labels).getCursor());
        } else {
            labels.close();
        }
    }

    private void applyLoadingVisibility(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        Logger.debugWith(
                "LabelsFragment",
                () -> "update loading view: loading is " + loading + " setting visibility to " + (loading ? "Visible" : "Gone")
        );
    }

    /**
     * Layout callbacks with all-zero bounds are ignored. Only a change in left or right edge,
     * meaning a width change, recomputes grid spans; height-only changes do not.
     */
    private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            // view has no bounds yet
            return;
        }
        if (left != oldLeft || right != oldRight) {
            adjustGridSpan();
        }
    }

    /**
     * Index 0 of the order dialog is name order; any other index means modification date, matching
     * the item array built in showOrderViewByDialog.
     */
    private void onOrderSelected(Integer selected) {
        if (selected == 0) {
            applyViewOrder(ViewOrder.BY_NAME);
        } else {
            applyViewOrder(ViewOrder.BY_MODIFICATION_DATE);
        }
    }

    private void showOrderViewByDialog() {
        CharSequence[] items = new CharSequence[] {controller.getStorage().getString("labels_page_order_by_name"),
                controller.getStorage().getString("labels_page_order_by_date_modified")};
        // Preselects the entry that matches the current order, using the same 0/1 mapping
        // onOrderSelected reads back.
        int selectedItem = viewOrder == ViewOrder.BY_NAME ? 0 : 1;
        PlatformLocator.getDialogs().showSingleChoiceDialog(getContainerActivity(),
                controller.getStorage().getString("labels_page_order_by"),
                items,
                selectedItem,
                controller.getStorage().getString("dialog_ok"),
                selected -> onOrderSelected(selected));
    }

    /**
     * isUploadAllowed returns false in this class, so this does nothing unless that method is
     * overridden.
     */
    private void triggerUpload() {
        if (recyclerView != null && isUploadAllowed()) {
            new UploadAction(recyclerView).execute();
        }
    }

    private void updateJitTips() {
        // True when the container is a MainScreen whose selected item plugin id differs from this
        // fragment's source id. The add-label tip is shown only for an empty list when that is
        // false.
        boolean isDrawerOpen = (getContainerActivity() instanceof MainScreen) && (((MainScreen) getContainerActivity()).getSelectedItemPluginId() != source.getId());
        if (isEmptyList() && !isDrawerOpen) {
            JITTipsController.Tip[] tips = new JITTipsController.Tip[]{
                    JITTipsController.Tip.LABELS_FRAGMENT_ADD_LABEL
            };
            JITTipsController jitTipsController = new JITTipsController();
            jitTipsController.dismissTimer();
            jitTipsController.showEligibleTips(getContainerActivity(), JITTipsController.TipTag.LABELS, tips, source);
        }
    }

    private void showToastMessage(String message) {
        PlatformLocator.getDialogs().showToast(getContainerActivity(), message);
    }

    /**
     * Looks up the merge destination by guid before building the alert, so the button's action
     * opens that label.
     */
    private void showMergeSnackbar(String labelGuid) {
        Label destLabel = controller.getLabels().getLabelByGuid(labelGuid);
        controller.getConnectionProvider().showAlertDialog(
                ((BaseScreen) getContainerUiScreen()).getUiScreen(),
                controller.getStorage().getString("merge_person_snackbar_message"),
                controller.getStorage().getString("merge_person_snackbar_view_person_button"),
                () -> openLabel(destLabel),
                null);
    }

    private void openLabel(Label label) {
        dispatchLabelClick(label, false);
    }

    /**
     * Only targets implementing LabelSelectionListener are told. Notifying one also switches the
     * fragment into picker mode, which stops handleLabelClick from dispatching the click further.
     */
    private void notifyLabelSelected(Label label, Object target) {
        if (target instanceof LabelSelectionListener) {
            labelPicker = true;
            ((LabelSelectionListener) target).onLabelSelected(label);
        }
    }

    /**
     * Toggling off the last selected label ends multi-select; otherwise the title is refreshed
     * with the new count.
     */
    private void toggleMultiSelection(Label label) {
        adapter.toggleSelection(label.getId());

        if (adapter.getSelectedCount() == 0) {
            finishActionMode();
        } else {
            updateActionModeTitle();
        }
    }

    protected void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Returns without starting multi-select when the fragment is detached. The activity is cast to
     * AppCompatActivity because the support action mode is used.
     */
    protected void startActionMode() {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity)getActivity();
        if (activity == null) {
            return;
        }
        actionMode = activity.startSupportActionMode(createActionModeCallback());
        actionMode.setTitle(Controller.getInstance().getStorage().getString("actionbar_select_items"));
    }

    /**
     * Consumes pendingLabel as the destination for the picked ids and clears it, so a second
     * result cannot reuse it.
     */
    protected void addPickedItems(long[] ids) {
        viewController.addItemsToLabel(UiUtils.toLongVector(ids), pendingLabel, false);
        pendingLabel = null;
    }


    /**
     * The provider type argument, defaulting to "LABELS_LIST", selects the adapter. Visibility and
     * enabled flags are computed once, at creation time, from the view controller and current
     * picker state.
     */
    protected LabelsAdapter createAdapter() {
        return LabelControllerFactory.create(
                getArguments().getString(EXTRA_LABELS_PROVIDER_TYPE, "LABELS_LIST"),
                (BaseScreen) getContainerUiScreen(),
                viewController,
                source,
                checkLabelVisible(),
                checkLabelEnabled()
        );
    }

    @NonNull
    protected LabelsViewController createViewController() {
        ActivityEventHandler controller = MontagePlayer.forFragment(this);
        LabelsViewController viewController = new LabelsViewController(this, source, Controller.getInstance(), getContainerUiScreen(), viewOrigins, controller);
        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean(EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE, false)) {
                viewController.withDescendingOrder();
            }
            if (args.containsKey(EXTRA_EXCLUDED_LABEL_ID)) {
                long folderId = args.getLong(EXTRA_EXCLUDED_LABEL_ID);
                viewController.setFolderId(folderId);
            }
            HashMap<String, Boolean> sortMap = (HashMap<String, Boolean>)args.getSerializable("EXTRA_ORDER_BY");
            if (sortMap != null) {
                LinkedHashMap<String, Boolean> sortFields = new LinkedHashMap(sortMap);
                viewController.withSortFields(sortFields);
            }
        }
        return viewController;
    }

    /**
     * Auto-measure is turned off on both managers. The grid starts with 3 spans until
     * adjustGridSpan replaces the count with one derived from the measured width.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        String layoutType = getArguments().getString(EXTRA_LAYOUT_TYPE, LAYOUT_TYPE_LIST);
        switch (layoutType) {
            case LAYOUT_TYPE_LIST:
            default:
                return new LinearLayoutManager(getContext()){

                    @Override
                    public boolean isAutoMeasureEnabled() {
                        return false;
                    }

                };
            case LAYOUT_TYPE_GRID:
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3) {

                    @Override
                    public boolean isAutoMeasureEnabled() {
                        return false;
                    }

                };
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Items of view type 11111111 or 22222222 take the whole row by spanning
                        // the current span count; all other items take one cell.
                        switch (currentAdapter().getItemViewType(position)) {
                            case 11111111:
                            case 22222222:
                                return gridLayoutManager.getSpanCount();
                            default:
                                return 1;
                        }
                    }
                });
                return gridLayoutManager;
        }
    }


    /**
     * The action mode shows the merge menu. Destroying it, by finishing or by the user closing it,
     * clears the adapter selection and the actionMode field.
     */
    protected androidx.appcompat.view.ActionMode.Callback createActionModeCallback() {
        return new androidx.appcompat.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.labels_multiselect_menu, menu);
                adapter.refresh();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                // Returning false reports that the menu was not changed in preparation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.menu_merge_labels) {
                    return mergeSelected(mode);
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
                adapter.clearSelection();
                actionMode = null;
            }

            // Merging is delegated to the view controller with three callbacks: a toast for
            // messages, a finish callback that ends the mode only when it reports done, and an
            // alert offering to open the merged label.
            protected boolean mergeSelected(androidx.appcompat.view.ActionMode mode) {
                Callback<String> showToast = this::showToast;
                Callback<Boolean> finishActionMode = this::finishIfDone;
                Callback<String> showSnackbar = this::showMergeSnackbar;
                return viewController.mergeSelectedLabels(adapter.getSelectedIds(), finishActionMode, showToast, showSnackbar);
            }

            private void finishIfDone(Boolean done) {
                if (done) {
                    // Finishes the mode stored in the field rather than the one the merge began
                    // with, and does nothing if multi-select already ended.
                    androidx.appcompat.view.ActionMode mode = actionMode;
                    if (mode != null) {
                        mode.finish();
                    }
                }
            }

            private void showToast(String message) {
                showToastMessage(message);
            }

            private void showMergeSnackbar(String guid) {
                LabelsFragment.this.showMergeSnackbar(guid);
            }
        };

    }

    /**
     * Indirection over the adapter field; setup, teardown and span lookup all go through it, so an
     * override that returns another adapter is used consistently.
     */
    protected RecyclerView.Adapter currentAdapter() {
        return adapter;
    }



    @Override
    public void handleLabelClick(Label label, boolean editable) {
        if (isMultiSelectOn()) {
            toggleMultiSelection(label);
            return;
        }
        notifyLabelSelected(label, getContainerActivity());
        notifyLabelSelected(label, getTargetFragment());
        if (!isLabelPicker()) {
            dispatchLabelClick(label, editable);
        }
    }

    /**
     * Delegates the connectivity check to the connection provider, passing the
     * "no_connection_toast" string; create and rename stop when it returns false.
     */
    protected boolean checkConnection() {
        return controller.getConnectionProvider().isScreenVisible((BaseScreen) getContainerUiScreen(), controller.getStorage().getString("no_connection_toast"));
    }

    /**
     * Uses a plural quantity string keyed on the selected count, then invalidates the mode so the
     * title change is applied.
     */
    protected void updateActionModeTitle() {
        int count = adapter.getSelectedCount();
        actionMode.setTitle(Controller.getInstance().getStorage().getQuantityString("actionbar_items_selected", count));
        actionMode.invalidate();

    }

    @Override
    public boolean handleLabelLongClick(Label label) {
        if (!supportsMultiSelect()) return false;
        if (!isMultiSelectOn()) {
            startActionMode();
        }
        handleLabelClick(label, false);
        return true;
    }

    /**
     * Walks every row of the adapter's cursor comparing names ignoring case, so "Beach" matches
     * "beach". A null or empty cursor yields false. The walk moves the shared cursor's position.
     */
    public boolean isLabelNameThere(String name) {
        Cursor cursor = adapter.getCursor();
        if (cursor == null) {
            return false;
        }
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            return false;
        } else {
            do {
                Label l = CursorUtils.getLabel(cursor);
                if (l.getName().equalsIgnoreCase(name)) {
                    return true;
                }
            } while (cursor.moveToNext());
            return false;
        }
    }

    protected boolean isEmptyList() {
        return adapter.getItemCount() == 0;
    }

    protected boolean isUploadAllowed() {
        return false;
    }

    protected boolean checkLabelVisible() {
        return viewController.isLabelVisible(source, labelPicker);
    }

    /**
     * Multi-select is opt-in through the "EXTRA_LABELS_SUPPORT_MULTISELECT" argument and is off
     * when the fragment has no arguments.
     */
    protected boolean supportsMultiSelect() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", false);
    }

    /**
     * Labels are enabled only when the view controller allows it and the backup options are
     * satisfied.
     */
    protected boolean checkLabelEnabled() {
        return viewController.isLabelEnabled(source, labelPicker) && ServiceProvider.createBackupOptions().isSatisfied();
    }

    @Override
    public boolean isLabelPicker() {
        return labelPicker;
    }

    @Override
    public boolean isMultiSelectOn() {
        return actionMode != null;
    }

    @Override
    public void launchPickItemsActivity(Label label, LaunchPickItemOption option) {
        BaseSource iconSource = source;
        if (!LaunchPickItemOption.CREATE.equals(option)) {
            BaseSource labelSource = controller.getLabels().getLabelIcon(controller.getTaskQueue(), label);
            iconSource = labelSource != null ? labelSource : source;
        }
        // Stored before launching so onActivityResult knows which label the picked items belong
        // to.
        pendingLabel = label;
        Intent intent = new Intent(getContainerActivity(), AndroidPickItemsFromSource.class);
        intent.putExtra("AndroidPickItemsFromSource_refreshableId", iconSource.getId());
        int requestCode = 0;
        AndroidPickItemsFromSource.Config config;
                switch (option) {
                    case ADD_TO:
                        requestCode = 4;
                        config = new AndroidPickItemsFromSource.Config();
                        config.doneActionMessage = controller.getStorage().getString("menu_pick_item_from_source_done_for_labels");
                        intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config);
                        break;
                    case CREATE:
                        requestCode = 2;
                        config = new AndroidPickItemsFromSource.Config();
                        config.doneActionMessage = controller.getStorage().getString("menu_pick_item_from_source_done_for_labels");
                        intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config);
                        break;
                    case SET_COVER:
                        requestCode = 3;
                        String title = controller.getStorage().getString("label_picker_title_setcover");
                        String doneActionMessage = controller.getStorage().getString("menu_pick_item_from_source_done_for_label_cover");
                        config = new AndroidPickItemsFromSource.Config();
                        config.isSingleItem = true;
                        config.doneActionMessage = doneActionMessage;
                        config.pageTitleSupplier = supplied -> title;
                        config.labelFilter = label.getId();
                        intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config);
                        break;
                }

                startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view controller starts loading labels once the host activity exists; results arrive
        // later through setLabels.
        viewController.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with a non-OK code skip item handling, but still reach the view controller and
        // still clear pendingLabel. Code 2 goes through addPickedItems, code 4 adds items
        // directly, and code 3 takes only the first picked id as the new cover.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2: {
                    Bundle result = data.getExtras();
                    long[] pickedItemsGuids = result.getLongArray("AndroidPickItemsFromSource_itemIds");
                    addPickedItems(pickedItemsGuids);
                    break;
                }
                case 4:
                    Bundle result = data.getExtras();
                    long[] pickedItemsGuids = result.getLongArray("AndroidPickItemsFromSource_itemIds");
                    viewController.addItemsToLabel(UiUtils.toLongVector(pickedItemsGuids), pendingLabel, false);
                    break;
                case 3:
                    Bundle coverResult = data.getExtras();
                    long[] pickedItemsGuidsForCover = coverResult.getLongArray("AndroidPickItemsFromSource_itemIds");
                    viewController.updateLabelEntry(pickedItemsGuidsForCover[0], pendingLabel);
                    break;
            }
        }
        // The view controller sees every result, whatever the code, after the fragment's own
        // handling.
        viewController.onActivityResult(requestCode, resultCode, data);
        // Clearing here ends the round trip in every case, including cancellation.
        pendingLabel = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.traceWith("LabelsFragment", () -> "onCreate");

        AppInitializer instance = AppInitializer.fromContext(getActivity());
        controller = instance.getController();
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }

        // Without a plugin id the method logs and returns before the source, origins and view
        // controller are set.
        if (!args.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Logger.errorWith("LabelsFragment", () -> "Source plugin id param not found");
            return;
        }

        // Cell-size fallback used when arguments carry no EXTRA_LAYOUT_MIN_CELL_SIZE.
        minCellSize = getContext().getResources().getDimensionPixelSize(R.dimen.search_suggestion_thumbnail);
        labelPicker = args.getBoolean(EXTRA_IS_LABEL_PICKER, false);
        viewOrigins = args.getStringArray(EXTRA_LABELS_VIEW_ORIGINS);
        int pluginId = args.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        source = instance.getSourceManager().getSyncSourceById(pluginId);
        viewController = createViewController();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The create/order menu is offered only for views that include the default origin and that
        // are not label pickers.
        if (!hasDefaultOrigin(viewOrigins))
            return;
        if (labelPicker) {
            return;
        }
        inflater.inflate(R.menu.menu_labels_view, menu);
        //localize menu
        MenuItem item = menu.findItem(R.id.menuid_label_create);
        item.setTitle(controller.getStorage().getStringForSuffix("labels_view_menu_create", source.getLabel()));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the recycler setup needs the view controller from onCreate, and the
        // placeholders are filled before the loading view's initial visibility is set from the
        // controller.
        View rootView = inflater.inflate(R.layout.fralabels, container, false);
        setupRecyclerView(rootView);
        emptyView = rootView.findViewById(R.id.actlabel_emptyview);
        showEmptyPlaceholder(emptyView);
        loadingView = rootView.findViewById(R.id.sourceviewloadingplaceholder);
        showLoadingPlaceholder();
        setLoadingViewVisibility(viewController.shouldShowLoading());
        return rootView;
    }

    @Override
    public void onDestroy() {
        currentAdapter().unregisterAdapterDataObserver(dataObserver);
        recyclerView.removeOnLayoutChangeListener(layoutChangeListener);
        viewController.release();
        recyclerView.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Detaching gives the adapter a null cursor, and picker mode is reset so a reattached
        // fragment starts from its arguments again.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        labelPicker = false;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every item is reported as handled by returning true, including items this switch does
        // not recognise.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menuid_label_create:
                createNewLabel();
                break;
            case R.id.menuid_view_order:
                showOrderViewByDialog();
                break;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The cast item is shown only for read-only sources. The order item keeps its visibility,
        // the create item stays only when the source is editable, and every other item is hidden.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (ChromecastMenuHelper.isChromecastItem(item)) {
                item.setVisible(source.isReadOnly());
            } else {
                if (item.getItemId() != R.id.menuid_view_order &&
                        (item.getItemId() != R.id.menuid_label_create || !source.isEditable())) {
                    item.setVisible(false);
                }
            }

        }
        updateJitTips();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading state and tips are refreshed each time the fragment resumes, since loading may
        // have finished while it was paused.
        setLoadingViewVisibility(viewController.shouldShowLoading());
        updateJitTips();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only saved when a picker round trip is in progress; onViewStateRestored reads it back
        // under the same key.
        if (pendingLabel != null) {
            outState.putSerializable("LabelsFragmentSTATE_PARAM_LABEL_ID_FOR_PICK_ACTION", pendingLabel);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists because the upload action needs the recycler view.
        triggerUpload();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("LabelsFragmentSTATE_PARAM_LABEL_ID_FOR_PICK_ACTION")) {
                pendingLabel = (Label) savedInstanceState.getSerializable("LabelsFragmentSTATE_PARAM_LABEL_ID_FOR_PICK_ACTION");
            }
        }

    }

    protected void dispatchLabelClick(Label label, boolean editable) {
        Controller.getInstance().getConnectionProvider().setLabelSelected(label, editable);
    }

    @Override
    public void reportSessionToMonitor() {
        AnalyticsManager.monitor.trackScreen(Event.SCREEN_ALBUM_VIEW);
    }

    @Override
    public void scrollToItem(long itemId) {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            int count = adapter.getItemCount();
            int pos = 0;
            for (int i = 0; i < count; i++) {
                if (adapter.getItemId(i) == itemId) {
                    pos = i;
                    break;
                }
            }
            recyclerView.scrollToPosition(pos);
        }
    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void setLabels(Cursor2 labels) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> swapLabelCursor(labels));
        } else {
            labels.close();
        }
    }

    @Override
    public void setLoadingViewVisibility(boolean isLoading) {
        View view = loadingView;
        if (view == null) {
            Logger.debugWith("LabelsFragment", () -> "no loading view found, unable to set visibility");
            return;
        }
        loadingView.post(() -> applyLoadingVisibility(isLoading));
    }

    protected void createNewLabel() {
        // A new label starts with id -1 and an empty name. It takes a category derived from the
        // source's supported types when one exists, then goes through the name prompt.
        Label label = new Label(-1, "");
        String category = Labels.toCategory(source.getSupportedTypes());
        if (category != null) {
            label.setLabelType(category);
        }
        promptLabelNameAndCreate(label);
    }

    public void updateView() {
        currentAdapter().notifyDataSetChanged();
    }

    protected void setupRecyclerView(@NonNull View rootView) {
        // The adapter is created before the click listener and layout manager are set. Registering
        // the data observer last means the empty-view updates begin only once the adapter is
        // attached.
        recyclerView = rootView.findViewById(R.id.actlabel_list);
        adapter = createAdapter();
        ViewCompat.setNestedScrollingEnabled(recyclerView, true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(currentAdapter());
        viewController.setLabelClickListener(this);
        recyclerView.setLayoutManager(createLayoutManager());
        layoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        };
        recyclerView.addOnLayoutChangeListener(layoutChangeListener);
        currentAdapter().registerAdapterDataObserver(dataObserver);
    }

}
