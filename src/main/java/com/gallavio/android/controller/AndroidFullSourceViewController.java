/*
 * Controls a full-source media grid on Android: it builds the data cursor from the plugin's fields
 * and active filters, and runs the multiselect action mode with its menu and click handling. Three
 * premium hook statuses arrive through reactive streams on the main thread and decide which
 * montage, collage and share items the menu offers. Entering multiselect starts an action mode,
 * and its creation stores the menu that updateSelectionState later edits. Menu clicks first pass a
 * connectivity gate, then dispatch to save, play, delete, label, folder, share or picture-confirm
 * actions. Activity results are forwarded to the montage and collage launchers, which exist only
 * when the view is a Fragment.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.ShareMenuHelper;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.activities.sharetotv.ShareToTvScreen;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ActivityEventHandler;
import com.gallavio.client.controller.ActivityResultHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteDialogController;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.BaseQueryResultProvider;
import com.gallavio.client.controller.ItemIdArrayQueryResultProvider;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.source.IdIndex;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.filters.ViewFilterCreator;
import com.gallavio.client.storage.Record;
import com.gallavio.dal.PremiumFeatureHookStatus;
import com.gallavio.folders.ui.model.AddToFolderHandler;
import com.gallavio.folders.ui.model.LegacyAddToFolderHandler;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import analytics.AnalyticsManager;
import app.bus.Bus;
import app.collage.CollageLauncher;
import app.collage.MontagePlayer;
import sqlite.CursorValueReader;
import app.display.BaseScreen;
import app.analytics.EventExtras;
import app.factory.ServiceProvider;
import app.filters.ViewFilterFactory;
import app.view.FullSourceView;
import app.localization.MessageResolver;
import app.search.media.MediaQuerySource;
import media.plugin.MediaTypePluginManager;
import app.mediametadata.MediaMetadataUtils;
import tracking.AnalyticsParams;
import app.dialog.PlatformLocator;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import ui.TitleStyler;
import java.util.Optional;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Abstract Android layer over FullSourceViewController; it reads the shared gridView, gridView2,
 * selectedIds, refreshablePlugin, strings and notifier state from the base class.
 */
public abstract class AndroidFullSourceViewController extends FullSourceViewController {

    private static final String TAG_LOG = "AndroidFullSourceViewController";

    /**
     * Menu of the running action mode, stored by onCreateActionMode or setOptionsMenu; while it is
     * null, updateSelectionState returns false outside selection mode.
     */
    protected Menu optionsMenu;
    /**
     * Each hook status starts at FeatureNotSupported, so the related plain and premium items stay
     * hidden until a stream emits another status.
     */
    private PremiumFeatureHookStatus montageHookStatus = PremiumFeatureHookStatus.FeatureNotSupported;
    private PremiumFeatureHookStatus collageHookStatus = PremiumFeatureHookStatus.FeatureNotSupported;
    private PremiumFeatureHookStatus shareHookStatus = PremiumFeatureHookStatus.FeatureNotSupported;
    /**
     * Empty when the view is not a Fragment; playMontage and playCollage then return false, and
     * onActivityResult logs an error on every call.
     */
    private final Optional<ActivityEventHandler> montagePlayerOptional;
    private final Optional<ActivityResultHandler> collagePlayerOptional;

    public AndroidFullSourceViewController(FullSourceView view, Controller controller) {
        super(view, controller);
        // Both launchers are built from the same Fragment check, so they are either both present
        // or both empty.
        montagePlayerOptional = view instanceof Fragment ? Optional.of(MontagePlayer.forFragment((Fragment) view)) : Optional.empty();
        collagePlayerOptional = view instanceof Fragment ? Optional.of(CollageLauncher.create((Fragment) view)) : Optional.empty();

        // startWithItem emits FeatureNotSupported first and distinctUntilChanged drops repeats;
        // the work is subscribed on the io scheduler and the setter runs on the main thread, with
        // errors only logged.
        ServiceProvider.createPlanRepository().montagesFeatureStatus()
            .startWithItem(PremiumFeatureHookStatus.FeatureNotSupported)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(this::setMontageHookStatus, RxUtils.logError);

        // Same pipeline as the montage status, fed by the local media repository.
        ServiceProvider.createLocalMediaRepository().getCollageFeatureHookStatus()
            .startWithItem(PremiumFeatureHookStatus.FeatureNotSupported)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(this::setCollageHookStatus, RxUtils.logError);

        // This stream has no startWithItem, so shareHookStatus keeps its field default until the
        // first emission.
        ServiceProvider.createCouponRepository().observeHookStatus()
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::setShareHookStatus, RxUtils.logError);
    }

    @Override
    protected IdIndex getItemSource() {
        // The cast needs gridView to be an AndroidFullSourceView; the index is served from the
        // grid's metadata adapter.
        RecyclerView.Adapter metadataAdapter = ((AndroidFullSourceView)gridView).getMetadataAdapter();
        return new AdapterItemSource(metadataAdapter);
    }

    /**
     * Hook for subclasses, called last in onMultiSelectExited after the action mode has been
     * finished.
     */
    protected void onSelectionCleared() {
        // Nothing to do
    }

    @Override
    protected BaseQueryResultProvider getFilterState() {
        boolean isLabelOrDefault = isLabelOrDefault();
        // The provider is built from the plugin id, the label-or-default flag and the current view
        // order.
        return new AndroidFullSourceQueryResultProvider(refreshablePlugin.getId(), isLabelOrDefault, getViewOrder());
    }

    /**
     * The selection was confirmed, it is now possible to start the montage player.
     */
    public boolean playMontage() {
        if (montagePlayerOptional.isPresent()) {
            // The selected ids are copied into a new list before being handed to the launcher.
            ArrayList<Long> items = new ArrayList<>(getSelectedIds());
            return montagePlayerOptional.get().onSelectionConfirmed(items, refreshablePlugin);
        }
        return false;
    }

    public void setOptionsMenu(Menu optionsMenu) {
        this.optionsMenu = optionsMenu;
    }

    /**
     * The selection was confirmed, it is now possible to start the collage player.
     * @return true if the collage was played; otherwise false
     */
    public boolean playCollage() {
        if (collagePlayerOptional.isPresent()) {
            // The collage creation is recorded before the launcher gets the selected items.
            ServiceProvider.createCollageFeature().recordCreation();
            // As with the montage, the launcher gets its own copy of the selected ids together
            // with the plugin.
            ArrayList<Long> items = new ArrayList<>(getSelectedIds());
            return collagePlayerOptional.get().onItemsAction(items, refreshablePlugin);
        }
        return false;
    }

    @Override
    protected Cursor queryItemsCursor() {
        // The plugin's fields become the projection and its properties become the filter
        // parameters of the query.
        String[] projection = refreshablePlugin.getFields();
        Map<String, String> filterParams = refreshablePlugin.getProperties();

        MediaQuerySource dataSource = getQuerySource();
        try {
            String query = getSearchQuery();
            // With no extension filter, the file type argument is null.
            String fileType = getExtensionFilter() != null ? getExtensionFilter().getExtensionsString() : null;
            // The result is cast to CursorValueReader and its cursor returned; every active filter
            // of this controller is passed, and two arguments are always null.
            CursorValueReader cursorValues = (CursorValueReader) dataSource.query(projection, filterParams, null, getLabelFilter(),
                    null, getServiceFilter(), query, getMediaTypeFilter(), isFavoriteFilterOn(),
                    fileType, getArtistFilter(), isLocalOnlyFilterActive(), getDateRangeFilter(), isAlreadyUploadedFilterActive());
            // A null reader yields a null cursor, and so does an IOException, which is logged with
            // a lazily built message.
            return cursorValues == null ? null : cursorValues.getCursor();
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, AndroidFullSourceViewController::getDataSetErrorMessage, e);
        }
        return null;
    }

    @Override
    protected void performItemAction(List<Long> items) {
        // The folder handler is wrapped by the legacy handler, whose stream delivers item lists to
        // showFolderPickerFor; errors are only logged.
        AddToFolderHandler folderHandler = new AddToFolderHandler(ServiceProvider.createTelemetry(), PlatformLocator.getSettings(), strings, notifier);
        new LegacyAddToFolderHandler(folderHandler, notifier, strings)
            .handleLuidAddToFolder(items, refreshablePlugin)
            .subscribe(this::showFolderPickerFor, RxUtils.logError);
    }
    
    @Override
    protected String getTitle() {
        // On the edit-picture screen the title depends only on whether any id is selected; every
        // other screen uses the base title.
        if (gridView.getContainerUiScreen() instanceof AndroidEditPictureAccountScreen) {
            MessageResolver storage = controller.getStorage();

            if (selectedIds.isEmpty()) {
                return storage.getString("accountsettings_edit_picture_title");
            } else {
                return storage.getString("accountsettings_edit_picture_title_picture_selected");
            }
        } else {
            return super.getTitle();
        }
    }

    @Override
    protected ViewFilterCreator createFilterManager() {
        
        // The factory is built from this controller, the plugin and the controller singleton with
        // its customization.
        ViewFilterFactory viewFilterFactory = new ViewFilterFactory(this, 
                refreshablePlugin, Controller.getInstance().getCustomization(), Controller.getInstance());
        
        return viewFilterFactory;
    }
    
    protected String getAddToLabelText() {
        // The string key is resolved with the plugin name as its suffix.
        return strings.getStringForSuffix("multiselect_btnAddToLabel", refreshablePlugin.getName());
    }

    protected String getPostToFamilyText() {
        return strings.getString("family_btnPostToFamilyHub");
    }

    protected String getRemoveFromLabelText() {
        // The label filter's origin is the fallback argument; updateSelectionState calls this only
        // after checking that the label filter is not null.
        return strings.getStringWithFallback("multiselect_btnRemoveFromLabel", refreshablePlugin.getName(), getLabelFilter().getOrigin());
    }

    protected String getSaveText() {
        return strings.getStringForSuffix("multiselect_btnSave", refreshablePlugin.getName());
    }

    @NonNull
    protected String getShareToTvText() {
        MessageResolver storage = Controller.getInstance().getStorage();
        String text = storage.getString("common_share_to_tv");
        // Every ${TV_APP_NAME} placeholder is replaced with the tv_app_name string; for example,
        // "Share to ${TV_APP_NAME}" becomes that text with the app name inserted.
        text = StringUtil.replaceAllOccurrences(text, "${TV_APP_NAME}", storage.getString("tv_app_name"));
        return text;
    }

    @Override
    public boolean onBackPressed2() {
        // The options menu is invalidated only when the base class reports that it handled the
        // back press.
        boolean res = super.onBackPressed2();
        if(res) {
            // Update the options menu now that the view has been changed.
            ((AndroidFullSourceView)gridView).getActivity().supportInvalidateOptionsMenu();
        }
        return res;
    }

    @Override
    public void resetSearchIfActive() {
        // Delegates unchanged to the base class.
        super.resetSearchIfActive();
    }

    @Override
    protected void onMultiSelectEntered() {
        super.onMultiSelectEntered();
        // The base class enters multiselect first, then the action mode that supplies the menu is
        // started.
        startActionMode();
    }

    protected void startActionMode() {
        // Only a ScreenBasicFragmentActivity container gets an action mode; on any other
        // container, multiselect runs without one and no menu is stored by this path.
        if (gridView.getContainerUiScreen() instanceof ScreenBasicFragmentActivity) {
            ScreenBasicFragmentActivity activity = (ScreenBasicFragmentActivity) gridView.getContainerUiScreen();
            ActionMode.Callback callback = new MultiselectActionModeCallback(activity);
            activity.startSupportActionMode(callback);
        }
    }

    @Override
    protected void onMultiSelectExited() {
        super.onMultiSelectExited();
        // Finishing the mode triggers onDestroyActionMode, which clears the stored mode and posts
        // the exit of multiselect.
        if (getActionMode() != null) {
            getActionMode().finish();
        }
        onSelectionCleared();
    }

    @Override
    protected boolean updateSelectionState() {

        // In selection mode only select all and select none are touched, and both are hidden. The
        // method then returns false. A selection-mode grid without an action mode has no menu here.
        if(isSelectionMode() && optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.menuid_multiselect_selectall);
            if(item != null) {
                item.setVisible(false);
            }

            item = optionsMenu.findItem(R.id.menuid_multiselect_selectnone);
            if(item != null) {
                item.setVisible(false);
            }
        } else {
            // Outside selection mode, a missing menu means there is nothing to update.
            if (optionsMenu == null) {
                return false;
            }
            if (isMultiSelectMode()) {
                // A non-empty selection drives the visibility of save, delete, add to label and
                // add to folders, and is passed to the montage and collage checks.
                boolean hasSelectedAtLeastOne = selectedIds.size() > 0;

                // Computed once and used at the end to choose between select all and select none.
                boolean allItemsSelected = areAllItemsSelected();

                MenuItem item = optionsMenu.findItem(R.id.menuid_multiselect_fullsource_download);
                if(item != null) {
                    item.setTitle(getSaveText());
                    item.setVisible(hasSelectedAtLeastOne);
                }

                item = optionsMenu.findItem(R.id.menuid_multiselect_delete);
                if(item != null) {
                    item.setVisible(hasSelectedAtLeastOne);
                }

                item = optionsMenu.findItem(R.id.menuid_multiselect_addtolabel);
                if(item != null) {
                    item.setTitle(getAddToLabelText());
                    item.setVisible(hasSelectedAtLeastOne);
                }

                item = optionsMenu.findItem(R.id.menuid_multiselect_removefromlabel);
                if(item != null) {
                    // Remove from label needs a selection, a label filter and a label that
                    // supports DELETE_LABEL; when hidden, its title is emptied.
                    boolean deleteLabel = hasSelectedAtLeastOne && getLabelFilter() != null && getLabelFilter().isSupported(Label.Capability.DELETE_LABEL);
                    item.setTitle(deleteLabel ? getRemoveFromLabelText() : "");
                    item.setVisible(deleteLabel);
                }

                item = optionsMenu.findItem(R.id.menuid_multiselect_playmontage);
                MenuItem item_premium = optionsMenu.findItem(R.id.menuid_multiselect_playmontage_premium_hook);
                // Each status shows at most one of the plain and premium-hook montage items; for
                // example, FeatureActive with one selected item on a qualifying filter shows the
                // plain item and hides the hook. Any other status value leaves both items as they
                // are.
                switch (montageHookStatus) {
                    case FeatureNotSupported:
                    case Disabled:
                        if(item != null) {
                            item.setVisible(false);
                        }
                        if(item_premium != null) {
                            item_premium.setVisible(false);
                        }
                        break;
                    case FeatureActive:
                        if(item_premium != null) {
                            item_premium.setVisible(false);
                        }
                        if(item != null) {
                            item.setVisible(isMontageVisible(hasSelectedAtLeastOne));
                        }
                        break;
                    // The hook item uses the same visibility rule as the plain item, but with a
                    // title styled for the current context.
                    case FeatureActivatableByPromotedPlan:
                        if(item != null) {
                            item.setVisible(false);
                        }
                        if(item_premium != null) {
                            item_premium.setVisible(isMontageVisible(hasSelectedAtLeastOne));

                            String title = strings.getString("menu_item_play_montage");
                            Context ctx = ((AndroidFullSourceView)gridView).getContext();
                            item_premium.setTitle(TitleStyler.style(title, ctx));
                        }
                        break;
                }

                item = optionsMenu.findItem(R.id.menuid_multiselect_viewcollage);
                MenuItem item_collage_premium = optionsMenu.findItem(R.id.menuid_multiselect_viewcollage_premium_hook);
                // Same status-to-item mapping as the montage, using the collage visibility rule.
                switch (collageHookStatus) {
                    case FeatureNotSupported:
                    case Disabled:
                        if(item != null) {
                            item.setVisible(false);
                        }
                        if(item_collage_premium != null) {
                            item_collage_premium.setVisible(false);
                        }
                        break;
                    case FeatureActive:
                        if(item_collage_premium != null) {
                            item_collage_premium.setVisible(false);
                        }
                        if(item != null) {
                            item.setVisible(isCollageVisible(hasSelectedAtLeastOne));
                        }
                        break;
                    case FeatureActivatableByPromotedPlan:
                        if(item != null) {
                            item.setVisible(false);
                        }
                        if(item_collage_premium != null) {
                            item_collage_premium.setVisible(isCollageVisible(hasSelectedAtLeastOne));

                            String title = strings.getString("menu_item_play_collage");
                            Context ctx = ((AndroidFullSourceView)gridView).getContext();
                            item_collage_premium.setTitle(TitleStyler.style(title, ctx));
                        }
                        break;
                }

                item = optionsMenu.findItem(R.id.menuid_multiselect_addtofolders);
                if(item != null) {
                    item.setVisible(hasSelectedAtLeastOne);
                }

                MenuItem selectAll = optionsMenu.findItem(R.id.menuid_multiselect_selectall);
                MenuItem selectNone = optionsMenu.findItem(R.id.menuid_multiselect_selectnone);

                // The pair changes only when both items exist, and then exactly one of them is
                // visible: select none when everything is selected, select all otherwise.
                if (selectAll != null && selectNone != null) {
                    if (allItemsSelected) {
                        selectAll.setVisible(false);
                        selectNone.setVisible(true);
                    } else {
                        selectAll.setVisible(true);
                        selectNone.setVisible(false);
                    }
                }
                // True only in multiselect mode with a menu present; the other paths report false.
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Action mode callback for multiselect; it extends ToolbarScrollHandler and calls the
     * superclass in create and destroy.
     */
    protected class MultiselectActionModeCallback extends ToolbarScrollHandler {

        public MultiselectActionModeCallback(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu and mode are stored first, so updateSelectionState and getActionMode can
            // see them as soon as the mode exists.
            setOptionsMenu(menu);
            setActionMode(mode);

            MenuInflater inflater = mode.getMenuInflater();

            // On the edit-picture screen, its extra menu is inflated before the shared multiselect
            // menu, so its items come first.
            boolean editpicture = gridView.getContainerUiScreen() instanceof AndroidEditPictureAccountScreen;
            if (editpicture) {
                inflater.inflate(R.menu.menu_actionmode_edit_picture_account, menu);
            }
            inflater.inflate(R.menu.menu_multiselect_fullsource, menu);

            mode.setTitle(getTitle());

            // The MULTISELECT event is reported only for an AndroidFullSourceView outside the
            // edit-picture screen, with an item extra derived from the plugin name.
            if ((gridView instanceof AndroidFullSourceView) && !editpicture) {
                AnalyticsParams params = new AnalyticsParams();
                params.put(ExtraKey.ITEM, EventExtras.itemExtraForSource(refreshablePlugin.getName()));
                gridView2.reportToMonitor(Event.MULTISELECT, params);
            }
            super.onCreateActionMode(mode, menu);
            // Returning true keeps the action mode open.
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {

            // gridView2 is told of every click before any gating or dispatch.
            gridView2.onMultiselectItemSelected(item.getItemId());

            // First check whether the action can run without a connection
            switch (item.getItemId()) {
                case R.id.menuid_multiselect_delete:
                    // With the cloud disabled, delete is refused as soon as any selected record is
                    // uploaded with a path; the click is consumed by returning true. A fully local
                    // selection goes on to handleDelete.
                    if (!PlatformLocator.getFeatures().isCloudEnabled()) {
                        List<Long> selectedItems = new ArrayList<>(getSelectedIds());
                        for (Long id : selectedItems) {
                            Record itemRecord = MediaMetadataUtils.findItemByKey(id, getTable());
                            if (MediaMetadataUtils.isUploadedWithPath(itemRecord)) {
                                BaseScreen screen = (BaseScreen) gridView.getContainerUiScreen();
                                notifier.showError(screen, strings.getString("no_connection_toast"));
                                return true;
                            }
                        }
                    }
                    break;
                // Play, select all and select none are not gated by connectivity.
                case R.id.menuid_multiselect_play:
                case R.id.menuid_multiselect_selectall:
                case R.id.menuid_multiselect_selectnone:
                    break;
                // Every other item id is refused with the no-connection error while the cloud is
                // disabled.
                default:
                    if (!PlatformLocator.getFeatures().isCloudEnabled()) {
                        BaseScreen screen = (BaseScreen) gridView.getContainerUiScreen();
                        notifier.showError(screen, strings.getString("no_connection_toast"));
                        return true;
                    }
            }

            // Now we can check the single item
            switch (item.getItemId()) {
                case R.id.menuid_multiselect_fullsource_download:
                    // Tracking events are sent before the selection is checked; with nothing
                    // selected, a message is shown and the mode stays open.
                    saveSelectedToDevice();
                    if (getSelectedCount() > 0) {
                        Vector<Long> keys = new Vector<>(getSelectedIds());
                        applySelectionSync(keys);
                        // We need to close the menu
                        mode.finish();
                    } else {
                        notifier.showMessage(strings.getString("option_download_selected_with_no_item"));
                    }
                    return true;
                case R.id.menuid_multiselect_play:
                    // The preview provider holds the selected ids and its sort key is set to the
                    // first one; the preview is then started with -1 and null.
                    Vector<Long> keys = new Vector<>(selectedIds);
                    BaseQueryResultProvider itemDetails = new ItemIdArrayQueryResultProvider(keys);
                    itemDetails.withSortKey(keys.get(0));
                    Previewer audioPreviewer = new Previewer(refreshablePlugin, controller);
                    audioPreviewer.preview(itemDetails, -1, null);
                    // We need to close the menu
                    mode.finish();
                    return true;
                case R.id.menuid_multiselect_playmontage:
                    // The mode closes only when the launcher accepts the selection; false leaves
                    // the click unhandled and the mode open.
                    if (playMontage()) {
                        // We need to close the menu
                        mode.finish();
                        return true;
                    } else {
                        return false;
                    }
                case R.id.menuid_multiselect_playmontage_premium_hook:
                    // The hook click records its event, opens the upgrade screen and closes the
                    // mode.
                    AnalyticsManager.monitor.trackEvent(Event.MOVIE_HOOK_FROM_MENU_ITEM);
                    showPremiumUpgradeScreen();
                    // We need to close the menu
                    mode.finish();
                    return true;
                case R.id.menuid_multiselect_viewcollage:
                    if (playCollage()) {
                        // We need to close the menu
                        mode.finish();
                        return true;
                    } else {
                        return false;
                    }
                case R.id.menuid_multiselect_viewcollage_premium_hook:
                    AnalyticsManager.monitor.trackEvent(Event.COLLAGE_HOOK);
                    showPremiumUpgradeScreen();
                    // We need to close the menu
                    mode.finish();
                    return true;
                case R.id.menuid_multiselect_delete:
                    // The mode is not closed here; after the delete prompt,
                    // postConfigurationChange finishes it.
                    return handleDelete();
                case R.id.menuid_multiselect_addtolabel:
                    processSelectedItems();
                    return true;
                case R.id.menuid_multiselect_removefromlabel:
                    addSelectedToLabel();
                    // We need to close the menu
                    mode.finish();
                    return true;
                case R.id.menuid_multiselect_addtofolders:
                    performSelectedAction();
                    mode.finish();
                    return true;
                case R.id.menuid_multiselect_selectall:
                    // Select all and select none keep the action mode open so the user can go on
                    // selecting.
                    refreshSelectionState();
                    return true;
                case R.id.menuid_multiselect_selectnone:
                    clearSelectionAndRefresh();
                    return true;
                case R.id.menuid_share_via:
                    shareSelected();
                    // We need to close the menu
                    mode.finish();
                    return true;
                case R.id.menuid_get_link:
                    shareSelectedItems();
                    // We need to close the menu
                    mode.finish();
                    return true;
                case R.id.menuid_share_with_permissions:
                    shareNativeLinks();
                    // We need to close the menu
                    mode.finish();
                    return true;
                case R.id.menuid_share_to_tv:
                    FragmentActivity activity = ((AndroidFullSourceView)gridView).getActivity();
                    shareToTv(new ShareToTvScreen(activity));
                    // We need to close the menu
                    mode.finish();
                    return true;
                case R.id.menuid_share:
                    // The share submenu is rebuilt on every click: cleared, then the family item,
                    // the share items for the current shareHookStatus, and the TV item, in that
                    // order. optionsMenu is set here because onCreateActionMode stored it.
                    MenuItem shareMenuItem = optionsMenu.findItem(R.id.menuid_share);
                    shareMenuItem.getSubMenu().clear();
                    addFamilyMenuItem(shareMenuItem.getSubMenu());
                    activity = ((AndroidFullSourceView)gridView).getActivity();
                    ShareMenuHelper.addShareItems(shareMenuItem, shareHookStatus, activity);
                    addShareToTvMenuItem(shareMenuItem.getSubMenu());
                    return true;
                case R.id.menuid_post_to_family:
                    // Family-hub tracking runs before the follow-up call and before the mode
                    // closes.
                    postSelectedToFamilyHub();
                    deleteSelectedItems();
                    // We need to close the menu
                    mode.finish();
                    return true;
                case R.id.menuid_selectpicture_confirm: {
                    // The container must be the edit-picture screen; the thumbnail path is
                    // returned under "picture_selected_ok" with result code 11, and the screen
                    // finishes.
                    AndroidEditPictureAccountScreen screen = (AndroidEditPictureAccountScreen) gridView.getContainerUiScreen();
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("picture_selected_ok", getThumbnailPath());
                    screen.setResult(11, resultIntent);
                    screen.finish();
                    return true;
                }
                default:
                    // We need to close the menu
                    mode.finish();
                    return false;
            }
        }

        private String getThumbnailPath() {
            // A path is returned only for exactly one selected item with a record; zero or several
            // selected items, or a missing record, give null.
            if (selectedIds.size() == 1) {
                Long id = selectedIds.firstElement();
                Record itemRecord = MediaMetadataUtils.findItemByKey(id, getTable());
                if (itemRecord != null) {
                    return itemRecord.getString(itemRecord.getColumnIndex("thumbnail_path"));
                }
            }
            return null;
        }

        // The multiselection has been exited by the user. Restore the non multiselection mode UI and so on
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The stored mode is cleared before multiselect is left, so later calls do not try to
            // finish a destroyed mode.
            setActionMode(null);
            postMultiSelectMode(false);
            super.onDestroyActionMode(mode);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that this callback made no change to the menu.
            return false;
        }

        /**
         * Handles the delete of all the selected items
         * @return true if the deletion is ok, false if the media is still used in a video being played
         */
        private boolean handleDelete() {
            // The DELETE event is reported only for an AndroidFullSourceView.
            if (gridView instanceof AndroidFullSourceView) {
                gridView2.reportToMonitor(Event.DELETE);
            }

            ItemPlayer itemPlayer = refreshablePlugin.getItemPlayer();
            int status = itemPlayer.getStatus();
            // When the item player reports status 1 or 2 and its current item is among the
            // selected ids, the delete is refused and false is returned.
            if(status == 2 || status == 1) {
                Long currentlyPlayingItemId = itemPlayer.getCurrentState().getId();
                if(selectedIds.contains(currentlyPlayingItemId)) {
                    // user is trying to delete a track which is being played so don't allow this operation
                    notifier.showError((BaseScreen)gridView.getContainerUiScreen(),
                            controller.getStorage().getString("open_item_cannot_delete_track_being_played"));
                    return false;
                }
            }

            // An empty selection shows no prompt and still returns true.
            if(!selectedIds.isEmpty()) {
                Vector<Long> selectedItems = new Vector<Long>(selectedIds);

                // Ask the confirmation of the delete action
                DeleteDialogController deleteDialogController =
                        new DeleteDialogController(selectedItems, refreshablePlugin,
                                (BaseScreen)gridView.getContainerUiScreen(), controller);
                // postConfigurationChange is passed as the callback of the delete prompt.
                deleteDialogController.runDeletePrompt(() -> postConfigurationChange());
            }

            return true;
        }

        private void postConfigurationChange() {
            // The mode is finished on the UI thread, then a source-change message for this plugin
            // is posted on the bus.
            gridView.runOnUIThread(() -> finishActionMode());

            Configuration.ConfigurationChangeMessage message = new Configuration.ConfigurationChangeMessage();
            message.setChangeType(Configuration.ConfigurationChangeMessage.SOURCE_CHANGE_TYPE);
            message.setSource(refreshablePlugin);
            Bus.post(message);
        }

        private void finishActionMode() {
            // The mode may already be gone, so the finish is skipped when none is stored.
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * The throws clause matches the RxJava consumer signature used by performItemAction.
     */
    private void showFolderPickerFor(List<Long> selectedItems) throws Throwable {
        gridView2.showFolderPicker(selectedItems);
    }

    private void updateActionBarTitle(ActionBar actionBar) {
        // A null title leaves both bars unchanged; otherwise a running action mode takes the title
        // in place of the action bar.
        String title = getTitle();
        if (title != null) {
            if (actionMode != null) {
                actionMode.setTitle(title);
            } else if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    private void addFamilyMenuItem(SubMenu subMenu) {
        // The family item is added only when FamilyHelper reports isFamilyLocked.
        if (isFamilyPostEnabled()) {
            subMenu.add(0, R.id.menuid_post_to_family, 0, getPostToFamilyText());
        }
    }

    private boolean isMontageVisible(boolean hasSelectedAtLeastOne) {
        // A null label filter counts as not highlight; a highlight or default-origin filter hides
        // the montage.
        boolean filterIsHighlight = getLabelFilter() != null && (getLabelFilter().isHighlight() || getLabelFilter().isDefaultOrigin());
        // All four conditions must hold; for example, with one selected item, the player supported
        // and plugin id 2048, the result still depends on the label filter.
        return hasSelectedAtLeastOne && MontagePlayer.isSupported() && (refreshablePlugin.getId() == 2048) && !filterIsHighlight;
    }

    private void showPremiumUpgradeScreen() {
        controller.getConnectionProvider().goToScreen(Controller.ScreenID.PREMIUM_FEATURE_HOOK_UPGRADE_SCREEN_ID);
    }

    void addShareToTvMenuItem(SubMenu subMenu) {
        // The TV item appears only for plugin id 2048 when the backup options are satisfied.
        if (refreshablePlugin.getId() == 2048 && ServiceProvider.createBackupOptions().isSatisfied()) {
            subMenu.add(0, R.id.menuid_share_to_tv, 0, getShareToTvText());
        }
    }

    /**
     * saveSelectedToDevice sends SAVE_TO_DEVICE tracking events for the selected items
     */
    private void saveSelectedToDevice() {
        // One SAVE_TO_DEVICE event is sent per selected item that has a record, tagged with the
        // cloud normalized from its origin; items without a record send nothing.
        if (gridView instanceof AndroidFullSourceView) {
            List<Long> selectedItems = new ArrayList<>(getSelectedIds());
            for(Long id : selectedItems) {
                AnalyticsParams params = new AnalyticsParams();
                String displayName = refreshablePlugin.getName();
                params.put(ExtraKey.ITEM, EventExtras.helper.nameExtraForSource(displayName));

                Record record = MediaMetadataUtils.findItemByKey(id, refreshablePlugin.getTable());
                if (record != null) {
                    String origin = MediaMetadataUtils.getOrigin(record);
                    String cloud = EventExtras.helper.normalizeCloud(origin);
                    params.putString(ExtraKey.CLOUD, cloud);
                    AnalyticsManager.monitor.track(Event.SAVE_TO_DEVICE, params);
                }
            }

        }
    }

    /**
     * postSelectedToFamilyHub sends FAMILYHUB post action tracking events
     */
    private void postSelectedToFamilyHub() {
        // Events are sent per distinct media type, not per item, so three selected items of one
        // type send a single event.
        List<String> mediaTypes = getSelectedMediaTypes();
        for (String mediaType: mediaTypes) {
            AnalyticsParams params = new AnalyticsParams();
            params.putString(ExtraKey.ITEM, mediaType);
            params.put(ExtraKey.ACTION, ExtraValue.FAMILY_POST);
            AnalyticsManager.monitor.track(Event.FAMILYHUB, params);
        }
    }

    private boolean isCollageVisible(boolean hasSelectedAtLeastOne) {
        // Collage needs a selection and plugin id 2048, with no label or player check.
        return hasSelectedAtLeastOne && (refreshablePlugin.getId() == 2048);
    }

    private List<String> getSelectedMediaTypes() {
        List<String> mediaTypes = new ArrayList<>();
        List<Long> selectedItems = new ArrayList<>(getSelectedIds());
        for (Long id : selectedItems) {
            // Ids without a record in the plugin table are skipped.
            Record record = MediaMetadataUtils.findItemByKey(id, refreshablePlugin.getTable());
            if (record == null) {
                continue;
            }
            String mediaType = MediaTypePluginManager.getPluginName(record.getString(record.getColumnIndex("media_type")));

            // Null names and repeats are dropped, and first-seen order is kept; types mapping to
            // A, B, A give [A, B].
            if ((mediaType != null) && (!mediaTypes.contains(mediaType))) {
                mediaTypes.add(mediaType);
            }
        }
        return mediaTypes;
    }

    private boolean isFamilyPostEnabled() {
        return FamilyHelper.getInstance().isFamilyLocked();
    }

    /**
     * A static supplier, so the message is built only when the error is logged.
     */
    private static String getDataSetErrorMessage() {
        return "Failed to compute current dataSet";
    }

    private void setMontageHookStatus(PremiumFeatureHookStatus montageHookStatus) {
        // Called on the main thread by the subscription set up in the constructor.
        this.montageHookStatus = montageHookStatus;
    }

    private void setCollageHookStatus(PremiumFeatureHookStatus collageHookStatus) {
        // Set on the main thread by the collage status subscription.
        this.collageHookStatus = collageHookStatus;
    }

    private void setShareHookStatus(PremiumFeatureHookStatus shareHookStatus) {
        // Set on the main thread by the coupon hook subscription; read when the share submenu is
        // rebuilt.
        this.shareHookStatus = shareHookStatus;
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Every result goes to both handlers when they are present; a missing handler is logged as
        // an error each time.
        Logger.info(TAG_LOG, () -> montagePlayerResultMessage(requestCode, resultCode));
        if (!montagePlayerOptional.isPresent()) {
            Logger.errorWith(TAG_LOG, AndroidFullSourceViewController::montagePlayerMissingMessage);
        }
        // The montage handler receives the result first, then the collage handler.
        montagePlayerOptional.ifPresent(montagePlayer -> forwardMontageResult(requestCode, resultCode, data, montagePlayer));
        Logger.info(TAG_LOG, () -> collagePlayerResultMessage(requestCode, resultCode));
        if (!collagePlayerOptional.isPresent()) {
            Logger.errorWith(TAG_LOG, AndroidFullSourceViewController::collagePlayerMissingMessage);
        }
        collagePlayerOptional.ifPresent(collagePlayer -> forwardCollageResult(requestCode, resultCode, data, collagePlayer));
    }

    private static String montagePlayerResultMessage(int requestCode, int resultCode) {
        return "Calling montage player onActivityResult with requestCode=" + requestCode + " resultCode=" + resultCode;
    }

    private static String montagePlayerMissingMessage() {
        return "Montage player is not present";
    }

    private static void forwardMontageResult(int requestCode, int resultCode, Intent data, ActivityEventHandler montagePlayer) {
        montagePlayer.onActivityResult(requestCode, resultCode, data);
    }

    private static String collagePlayerResultMessage(int requestCode, int resultCode) {
        return "Calling collage player onActivityResult with requestCode=" + requestCode + " resultCode=" + resultCode;
    }

    private static String collagePlayerMissingMessage() {
        return "Collage player is not present";
    }

    private static void forwardCollageResult(int requestCode, int resultCode, Intent data, ActivityResultHandler collagePlayer) {
        collagePlayer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateActionBar() {
        // The cast needs an AppCompatActivity; with no activity attached, the update is logged and
        // skipped.
        AppCompatActivity activity = (AppCompatActivity) ((AndroidFullSourceView)gridView).getActivity();
        if (activity == null) {
            Logger.info(TAG_LOG, AndroidFullSourceViewController::noActionBarMessage);
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        // The action bar is read on the calling thread, but the title is set on the UI thread.
        gridView.runOnUIThread(() -> updateActionBarTitle(actionBar));
    }

    private static String noActionBarMessage() {
        return "No AppCompatActivity: updateActionBarTitle aborted";
    }

    @Override
    protected Completable createLabelOperation(List<Long> selectedId, Long labelId) {
        // Uses the same handler chain as performItemAction, but runs the label call with progress
        // shown.
        AddToFolderHandler addToFolderHandler = new AddToFolderHandler(ServiceProvider.createTelemetry(), PlatformLocator.getSettings(), strings, notifier);
        LegacyAddToFolderHandler handler = new LegacyAddToFolderHandler(addToFolderHandler, notifier, strings);
        // gridView must be a Fragment here. The Completable completes when the call finishes.
        return handler.handleSapiCallWithProgress(((Fragment) gridView).getActivity(), selectedId, labelId);
    }

    /**
     * The action mode of the running multiselect, or null when none runs.
     */
    public ActionMode getActionMode() {
        // Reads the base class field, which onCreateActionMode sets and onDestroyActionMode
        // clears.
        return actionMode;
    }
}
