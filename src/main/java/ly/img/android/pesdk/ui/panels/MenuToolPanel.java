/*
 * Drives the editor's main menu panel: a horizontal tool list, plus a quick-option list when the
 * layout has one. Tool clicks open the tool through the menu state. Option clicks are dispatched
 * by the item's numeric value: 0 undo, 1 redo, 2 playback, 3 mute and 4 background removal. Each
 * toggle's enabled look is recomputed from history, trim, video and background-removal state. A
 * filter flag decides whether the background-removal option (value 4) is shown. The history
 * settings list is built from class literals, and any that cannot be resolved at runtime are
 * dropped.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ip.SafeSupplier;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Objects;

import layouts.LayoutIds;
import ids.ViewIds;

import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings;
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings;
import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.TrimSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.ui.panels.item.ToolItem;
import ly.img.android.pesdk.ui.utils.FilteredDataSourceList;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.utils.DataSourceArrayList;
import ly.img.android.pesdk.utils.ViewVisibilityListener;

/**
 * The main menu panel, showing the list of tools and an optional list of options
 * (undo, redo, video playback, trimming and background removal).
 */
public class MenuToolPanel extends AbstractToolPanel implements DataSourceAdapter.ItemClickListener<ToolItem> {

    /**
     * Used only to open a tool when a tool-list item is clicked.
     */
    private final UiStateMenu menuState;
    /**
     * Supplies the quick-options source for getOptionSource, while onAttached looks the tool list
     * up again through getModel.
     */
    private final UiConfigMainMenu menuConfig;
    private static final int layoutResource = LayoutIds.toolMenuPanel;
    /**
     * Stays null when the inflated layout has no option-list view, and every use of it checks for
     * that.
     */
    private RecyclerView optionList;
    /**
     * Holds the option list's adapter, not the tool list's: the tool list adapter is a local
     * variable in onAttached.
     */
    private DataSourceAdapter toolAdapter;
    /**
     * Wraps the quick-options source behind filterItem, and stays null until onAttached finds an
     * option list.
     */
    private FilteredDataSourceList<OptionItem> filteredOptions;
    /**
     * Read by filterItem on each filter pass, so changing it has no effect until the wrapper list
     * is invalidated.
     */
    private boolean filterEnabled = false;
    private final VideoState videoState;
    private final TrimSettings trimSettings;
    private final HistoryState historyState;

    @Keep
    public MenuToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);

        menuState = stateHandler.getStateModel(UiStateMenu.class);
        menuConfig = stateHandler.getStateModel(UiConfigMainMenu.class);

        videoState = stateHandler.getStateModel(VideoState.class);
        trimSettings = stateHandler.getStateModel(TrimSettings.class);
        historyState = stateHandler.getStateModel(HistoryState.class);
    }

    /**
     * Each of these getters wraps a single class literal in a method, so getHistorySettings can
     * hand it to SafeSupplier.getOrNull instead of naming the class directly.
     */
    private static Class getFrameSettingsClass() {
        return FrameSettings.class;
    }

    private static Class getBrushSettingsClass() {
        return BrushSettings.class;
    }

    private static Class getColorAdjustmentSettingsClass() {
        return ColorAdjustmentSettings.class;
    }

    private static Class getFilterSettingsClass() {
        return FilterSettings.class;
    }

    private static Class getAudioOverlaySettingsClass() {
        return AudioOverlaySettings.class;
    }

    private static Class getBackgroundRemovalSettingsClass() {
        return BackgroundRemovalSettings.class;
    }

    private static Class getTrimSettingsClass() {
        return TrimSettings.class;
    }

    private static Class getLayerListSettingsClass() {
        return LayerListSettings.class;
    }

    private static Class getFocusSettingsClass() {
        return FocusSettings.class;
    }

    private static Class getOverlaySettingsClass() {
        return OverlaySettings.class;
    }

    // Only the background removal option (value 4) is filtered; it is shown while filtering is enabled
    private boolean filterItem(OptionItem item) {
        // Every option whose value is not 4 passes the filter unconditionally.
        if (4 != item.getValue()) {
            return true;
        }

        // Filtering also updates the toggle's look: if BackgroundRemovalSettings cannot be loaded,
        // the error is swallowed and the toggle is set to disabled (false).
        if (item instanceof ToggleOption) {
            boolean backgroundRemovalSettings = false;
            try {
                backgroundRemovalSettings = getStateHandler().getSettingsModel(BackgroundRemovalSettings.class).getRemoveBackground();
            } catch (NoClassDefFoundError ignored) {
            }
            ((ToggleOption) item).setEnabled(backgroundRemovalSettings);
        }

        // With filterEnabled false, option 4 is filtered out of the visible list.
        return filterEnabled;
    }

    private static Class getTransformSettingsClass() {
        return TransformSettings.class;
    }

    /**
     * Does nothing if filtering is already on. Before onAttached only the flag changes, and the
     * first filter pass picks it up.
     */
    protected void enableFiltering() {
        if (!filterEnabled) {
            filterEnabled = true;
            if (filteredOptions != null) {
                // Invalidating forces filterItem to run again over the source, and refreshData
                // then pushes the new item set to the option list.
                filteredOptions.invalidateWrapperList();
                if (toolAdapter != null) {
                    toolAdapter.refreshData();
                }
            }
        }
    }

    /**
     * Mirror of enableFiltering, so option 4 disappears from the list on the next refresh.
     */
    protected void disableFiltering() {
        if (filterEnabled) {
            filterEnabled = false;
            if (filteredOptions != null) {
                filteredOptions.invalidateWrapperList();
                if (toolAdapter != null) {
                    toolAdapter.refreshData();
                }
            }
        }
    }

    @Override
    public void onItemClick(ToolItem item) {
        // Null items are ignored; otherwise the tool is opened by the item's id.
        if (item != null) {
            menuState.openTool(item.getId());
        }
    }

    /**
     * Sets each toggle's enabled state from live state and redraws that item. For example, value 0
     * is enabled only when hasUndoState(0) is true, matching history level 0 from getHistoryLevel.
     */
    protected void updateToggleStates() {
        AbstractCollection<OptionItem> options = filteredOptions;
        // Null before onAttached or when the layout has no option list. Whenever it is set,
        // toolAdapter was set just before it.
        if (options != null) {
            for (OptionItem opt : options) {
                if (opt instanceof ToggleOption) {
                    ToggleOption toggleOption = (ToggleOption) opt;
                    boolean enabled = (toggleOption.getValue() == 1 && historyState.hasRedoState(0)) ||
                            (toggleOption.getValue() == 0 && historyState.hasUndoState(0)) ||
                            (toggleOption.getValue() == 3 && trimSettings.isMuted()) ||
                            (toggleOption.getValue() == 2 && videoState.isPlaying());

                    // For value 4, none of the four clauses above match, so enabled starts false.
                    // It keeps that value if the settings class cannot be loaded.
                    if (toggleOption.getValue() == 4) {
                        try {
                            enabled = getStateHandler().getSettingsModel(BackgroundRemovalSettings.class).getRemoveBackground();
                        } catch (NoClassDefFoundError ignored) {
                        }
                    }

                    toggleOption.setEnabled(enabled);
                    toolAdapter.updateItem(toggleOption);
                }
            }
        }
    }

    @Override
    @NonNull
    protected Animator createExitAnimator(@NonNull View view) {
        AnimatorSet animatorSet = new AnimatorSet();

        // Fades out while sliding down by the view's own height, over 300 ms.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        ObjectAnimator move = ObjectAnimator.ofFloat(view, "translationY", 0, view.getHeight());

        animatorSet.playTogether(alpha, move);
        animatorSet.addListener(new ViewVisibilityListener(view));
        animatorSet.setDuration(300);

        return animatorSet;
    }

    @Override
    @NonNull
    protected Animator createShowAnimator(@NonNull View view) {
        AnimatorSet animatorSet = new AnimatorSet();

        // Mirrors the exit animation, but the duration of 0 makes the view jump straight to its
        // visible end state.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        ObjectAnimator move = ObjectAnimator.ofFloat(view, "translationY", view.getHeight(), 0);

        animatorSet.playTogether(alpha, move);
        animatorSet.addListener(new ViewVisibilityListener(view));
        animatorSet.setDuration(0);

        return animatorSet;
    }

    @Override
    protected int getHistoryLevel() {
        // Level 0 is also the level used by the hasUndoState and hasRedoState checks and by the
        // saveState call for option 4.
        return 0;
    }

    @SuppressWarnings({"unchecked", "SuspiciousToArrayCall"})
    @Override
    protected Class<?>[] getHistorySettings() {

        // Settings classes that are not available at runtime resolve to null and are skipped
        ArrayList<Class<?>> classes = new ArrayList<>();
        classes.add(SafeSupplier.getOrNull(MenuToolPanel::getTransformSettingsClass));
        classes.add(SafeSupplier.getOrNull(MenuToolPanel::getColorAdjustmentSettingsClass));
        classes.add(SafeSupplier.getOrNull(MenuToolPanel::getFilterSettingsClass));
        classes.add(SafeSupplier.getOrNull(MenuToolPanel::getAudioOverlaySettingsClass));
        classes.add(SafeSupplier.getOrNull(MenuToolPanel::getBackgroundRemovalSettingsClass));
        classes.add(SafeSupplier.getOrNull(MenuToolPanel::getTrimSettingsClass));
        classes.add(SafeSupplier.getOrNull(MenuToolPanel::getLayerListSettingsClass));
        classes.add(SafeSupplier.getOrNull(MenuToolPanel::getFocusSettingsClass));
        classes.add(SafeSupplier.getOrNull(MenuToolPanel::getOverlaySettingsClass));
        classes.add(SafeSupplier.getOrNull(MenuToolPanel::getFrameSettingsClass));
        classes.add(SafeSupplier.getOrNull(MenuToolPanel::getBrushSettingsClass));

        // API 24+ can use removeIf. Older levels use the two-pass copy below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            classes.removeIf(Objects::isNull);
            return classes.toArray(new Class[0]);
        }

        // The first pass counts the non-null entries so the array has an exact size. For example,
        // if 2 of the 11 entries are null, size is 9.
        int size = 0;
        for (Class<?> cl : classes) {
            if (cl != null) {
                size++;
            }
        }

        // The second pass copies the non-null classes in their original order into the 9 slots.
        int pointer = 0;
        Class[] classes1 = new Class[size];
        for (Class<?> cl : classes) {
            if (cl != null) {
                classes1[pointer++] = cl;
            }
        }

        return classes1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutResource() {
        return layoutResource;
    }

    @Override
    protected void onAttached(Context context, @NonNull View rootView) {
        super.onAttached(context, rootView);

        // This local shadows the field and is fetched with getModel rather than getStateModel.
        // Only the tool list reads it.
        UiConfigMainMenu menuConfig = getStateHandler().getModel(UiConfigMainMenu.class);

        ///
        /// ToolList
        ///
        HorizontalListView horizontalListView = rootView.findViewById(ViewIds.toolList);

        // Local to onAttached, so the panel keeps no reference to the tool list adapter.
        DataSourceAdapter toolAdapter = new DataSourceAdapter();
        toolAdapter.setData(menuConfig.getToolList());
        toolAdapter.setOnItemClickListener(this);
        horizontalListView.setAdapter(toolAdapter);

        ///
        /// OptionList
        ///
        optionList = rootView.findViewById(ViewIds.optionList);
        // If a tool has options, there is the need of an option list
        if (optionList != null) {
            // The adapter is created before the filtered list is assigned, which keeps the
            // invariant that toolAdapter is non-null whenever filteredOptions is.
            this.toolAdapter = new DataSourceAdapter();
            FilteredDataSourceList<OptionItem> filteredOptions = new FilteredDataSourceList<>();
            filteredOptions.setSource(getOptionSource());
            // The filter is bound as a method reference, so it sees the current filterEnabled on
            // every pass.
            filteredOptions.setFilter(this::filterItem);
            this.filteredOptions = filteredOptions;
            this.toolAdapter.setData(filteredOptions);
            this.toolAdapter.setOnItemClickListener(new OptionClickListener());
            optionList.setAdapter(this.toolAdapter);
        }

        // Runs after the option list is built so the toggles show the current state. Without an
        // option list it does nothing.
        updateToggleStates();
    }

    @Override
    protected void onDetached() {

    }

    /**
     * Sets the visibility of the option list.
     *
     * @param uiState The main menu state object that can give us the needed information if the
     *                option list should be visible or not.
     */
    public void updateVisibility(UiStateMenu uiState) {
        if (optionList != null) {
            // INVISIBLE rather than GONE keeps the list's layout space while another panel is
            // active.
            optionList.setVisibility(uiState.currentPanel() == this ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected DataSourceArrayList<OptionItem> getOptionSource() {
        // Subclasses can override this to supply a different option source. It is read once in
        // onAttached.
        return menuConfig.getQuickOptionsList();
    }

    /**
     * Redoes the last local change.
     */
    public void redo() {
        redoLocalState();
    }

    /**
     * Undoes the last local change.
     */
    public void undo() {
        undoLocalState();
    }

    /**
     * Maps each clicked option's value to an action. Values outside 0–4 fall through and do
     * nothing.
     */
    protected class OptionClickListener implements DataSourceAdapter.ItemClickListener<OptionItem> {

        @Override
        public void onItemClick(OptionItem item) {
            switch (item.getValue()) {
                case 3: {
                    // Flips the mute flag directly, without taking a history snapshot.
                    trimSettings.setMuted(!trimSettings.isMuted());
                    break;
                }
                case 4: {
                    try {
                        getStateHandler().getSettingsModel(BackgroundRemovalSettings.class).
                                toggleRemoveBackground();
                        // Records a history snapshot at level 0 with the current settings list. If
                        // the settings class cannot be loaded, both the toggle and the save are
                        // skipped.
                        getHistoryState().saveState(getHistoryLevel(), getHistorySettings());
                    } catch (NoClassDefFoundError ignored) {
                    }
                    break;
                }
                case 2: {
                    // Playback is toggled from the video state's current playing flag, so repeated
                    // clicks alternate stop and start.
                    if (videoState.isPlaying()) {
                        videoState.stopPlayback();
                    } else {
                        videoState.startPlayback();
                    }
                    break;
                }
                case 0: {
                    undo();
                    break;
                }
                case 1: {
                    redo();
                    break;
                }
            }
        }
    }
}
