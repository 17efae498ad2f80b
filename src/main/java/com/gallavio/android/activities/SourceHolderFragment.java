/*
 * Shows one media item as a zoomable image and runs that item's menus: favorite, save, share,
 * labels, folders, family hub, delete and an info panel. The item id, source plugin id and label
 * data come from the fragment arguments. The plugin and the fragment controller are resolved on
 * first use and cached, and the stored row is looked up in the plugin's table by item key.
 * setResource draws a suggested version at once and records a supplier, which onViewCreated runs
 * through ResourceLoadTask on a shared executor. Favorite taps flip a flag on the controller and
 * write it after a delay that onStop flushes, while selectedFolderId carries a folder id from an
 * option handler to the folder picker callbacks. onAttach and onDetach pair controller observation
 * with network progress events, and onCreate and onDestroy pair the premium hook stream that
 * shapes the share submenu.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.syvebex.TagInfo;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.FavoriteHelper;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.ShareMenuHelper;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.tagging.mlkit.MlKitTagger;
import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FaceDetectionShareController;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.LabelActionController;
import com.gallavio.client.controller.NetworkOperationObserver;
import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.client.controller.DeleteDialogController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsItemInfoFactory;
import com.gallavio.client.source.TableObserver;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.OpenItemStateResolver;
import com.gallavio.dal.PremiumFeatureHookStatus;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.folders.ui.model.AddToFolderHandler;
import com.gallavio.folders.ui.model.FolderPickerContract;
import com.gallavio.folders.ui.model.LegacyAddToFolderHandler;
import com.gallavio.folders.ui.model.RemoveFromFolderHandler;
import com.gallavio.ui.itempreviewer.BaseItemPreviewerActivity;
import com.gallavio.util.Logger;
import com.gallavio.util.Pair2;
import com.gallavio.util.RxUtils;
import executor.SerialExecutor;
import com.gallavio.util.StringUtil;

import app.display.BaseScreen;
import app.display.ObjectWrapper;
import app.display.VersionHolder;

import app.dialog.PlatformLocator;
import app.family.FamilyItemsMetadata;
import app.cast.ChromecastMenuHelper;
import tracking.AnalyticsParams;
import app.analytics.EventExtras;
import app.factory.ServiceProvider;
import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.MetadataQuery;
import app.plugins.SyncSource;

import analytics.AnalyticsManager;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import it.sephiroth.android.library.tooltip.Tooltip;

import previewer.ChangeItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.Optional;

/**
 * Several overrides here, for the share menu and the face tooltip, are called by the host through
 * these supertypes rather than from inside this class.
 */
public class SourceHolderFragment extends BasicFragment
        implements ChangeItem, BaseItemPreviewerActivity.ShareMenuHost {

    /**
     * Argument keys read through getArguments(). ITEM_ID holds the item key as a long.
     * SET_ZOOMABLE and SET_RESOURCE_NUMBER are also written by onSaveInstanceState and read back
     * by restoreState.
     */
    public static final String ITEM_ID = "item_id";
    public static final String ITEM_MEDIA_TYPE = "item_media_type";
    public static final String SET_ZOOMABLE = "setZoomable";
    public static final String SET_RESOURCE_NUMBER = "setResourceNumber";
    /**
     * Key under which onSaveInstanceState stores the current resource when it is an Integer or a
     * String; onViewCreated reads it back.
     */
    public static final String RESOURCE = "resource";
    /**
     * Value that resourceNumber takes when no bundle supplies one.
     */
    public static final int DEFAULT_RESOURCE_NUMBER = -1;

    /**
     * Together these decide label behaviour: itemBelongsToLabel defaults to false, and getLabelId
     * defaults to 0.
     */
    public static final String ITEM_BELONG_TO_LABEL = "itemBelongToLabel";
    public static final String LABEL_ID = "labelId";
    /**
     * Int id that getRefreshablePlugin uses to look up the sync source in the controller's task
     * queue.
     */
    public static final String REFRESHABLE_PLUGIN_ID = "refreshable_plugin_id";
    /**
     * Static, so every instance shares it: ResourceLoadTask sets it true in onPreExecute and false
     * in onPostExecute, and isNeaterVersionDownloading reads it.
     */
    private static boolean neaterVersionDownloading = false;
    // The tag for messages into the log
    private static final String TAG_LOG = "SourceHolderFragment";
    /**
     * Static switch for the hidden info-details gesture. When true, that gesture runs tagging and
     * face analysis before it dumps the columns; when false, it shows only the raw columns.
     */
    public static boolean mlkitEasterEggEnabled = false;

    /**
     * Every instance shares this one executor, which wraps the AsyncTask thread pool and runs
     * ResourceLoadTask.
     */
    private static final SerialExecutor taskExecutor =
            new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    private GallavioSubsamplingScaleImageView imageView;
    private ResourceLoadTask resourceLoadTask;
    private ProgressBar networkProgress;
    private ProgressBar progressBar;
    /**
     * Set by network START and UPDATE events and cleared by END. The bar appears only while both
     * this and uiVisible are true.
     */
    private boolean progressRequested = false;

    private Disposable eventSubscription;
    private Disposable hookStatusSubscription;
    /**
     * Last resource drawn: an ObjectWrapper holding an int resource id, a String URI, or null
     * before anything arrives. setResourceInternal never stores null here.
     */
    private Object resource = null;
    /**
     * Supplier of the better version from the last setResource call; ResourceLoadTask runs it when
     * the view is created.
     */
    private VersionHolder.ValueSupplier pendingResourceSource = null;
    private int resourceNumber = DEFAULT_RESOURCE_NUMBER;
    /**
     * Comes from SET_ZOOMABLE through restoreState and is applied to the image view in
     * onViewCreated.
     */
    private boolean zoomable;

    /**
     * Built on first use by getSourceHolderFragmentController. It holds the flag this class treats
     * as the favorite state, and the current media item.
     */
    protected FaceDetectionShareController fragmentController;
    /**
     * Inflated from the ViewStub the first time the info option is chosen, then reused.
     */
    protected View infoPanel;

    /**
     * True when optionsMenu came from onCreateBottomOptionsMenu and false when it came from
     * onCreateOptionsMenu. FavoriteHelper uses it to pick which favorite item ids to search for.
     */
    protected boolean bottomFavoriteMenu;

    /**
     * Set when the share item is chosen. It is cleared at the start of every onOptionsItemSelected
     * call and by setShareMenuClosedIfNeeded.
     */
    private boolean shareMenuOpened ;

    /**
     * Cache for getRefreshablePlugin. Several methods read this field directly, so they depend on
     * that getter having run first.
     */
    private SyncSource refreshablePlugin;

    /**
     * Folder id carried from an option handler to a folder picker result callback. It survives
     * recreation under the "selectedGuid" key.
     */
    private Optional<Long> selectedFolderId = Optional.empty();

    /**
     * Updated from the hook status stream subscribed in onCreate, and passed to ShareMenuHelper
     * when the share submenu is built.
     */
    private PremiumFeatureHookStatus premiumStatus = PremiumFeatureHookStatus.FeatureNotSupported;

    /**
     * Registered during field initialization, that is during construction, because the activity
     * result API must be registered before the fragment is created. The picked id goes to
     * handleAddToFolderResult.
     */
    private final ActivityResultLauncher<FoldersPickerScreen.FolderPickerConfiguration> addToFolderLauncher =
            registerForActivityResult(
                    new FolderPickerContract(),
                    this::handleAddToFolderResult
            );
    /**
     * Same contract as addToFolderLauncher, but its result goes to performAddToFolder, which
     * finishes the activity once the call completes.
     */
    private final ActivityResultLauncher<FoldersPickerScreen.FolderPickerConfiguration> moveToFolderLauncher =
            registerForActivityResult(
                    new FolderPickerContract(),
                    this::performAddToFolder
            );
    private AddToLabelHandler addToLabelHandler;

    /**
     * Menu holding the favorite items, kept only when such an item was found.
     * invalidateFavoriteItem, openShareMenu and closeShareMenu use it.
     */
    protected Menu optionsMenu;
    protected JITTipsController tipsController;
    /**
     * True from the moment a favorite toggle is scheduled until updateFavoriteDelayed writes it.
     * While true it blocks a second schedule, and refreshFavoriteState shows the in-memory flag
     * instead of the stored one.
     */
    private boolean favoriteDelayPending;
    private Runnable pendingRunnable;
    /**
     * Created on the constructing thread's looper; it runs the delayed favorite write.
     */
    private final Handler handler;
    
    /**
     * True when the system UI is not in fullscreen. onViewCreated seeds it, and the progress
     * view's visibility listener updates it.
     */
    private boolean uiVisible;

    /**
     * Applies zoom and resource number if arguments are already present, then creates the handler
     * and tips controller. setArguments later re-applies the same keys through restoreState.
     */
    public SourceHolderFragment() {
        // Set arguments if passing it in constructor
        Bundle args = getArguments();

        handler = new Handler();

        if (args != null) {
            zoomable = args.getBoolean(SET_ZOOMABLE);
            resourceNumber = args.getInt(SET_RESOURCE_NUMBER, DEFAULT_RESOURCE_NUMBER);
        }
        Logger.debugWith(TAG_LOG, this::describeNew);

        tipsController = new JITTipsController();
    }

    /**
     * Hides the item if the menu contains it. Missing ids are ignored, so the same code can run on
     * menus inflated from different resources.
     */
    protected void hideMenuItem(Menu menu, int menuItemId) {
        MenuItem item = menu.findItem(menuItemId);
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * Starts face detection through the controller when this page is displayed.
     */
    public void onFragmentDisplayed() {
        getSourceHolderFragmentController().detectFaces();
    }

    /**
     * The favorite check runs between the two inflations, so the family menu inflated afterwards
     * plays no part in it. bottomFavoriteMenu set to true tells FavoriteHelper to look for the
     * bottom-menu ids.
     */
    public void onCreateBottomOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isFamily()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_bottom_notfamily, menu);
        }

        final boolean hasFavoriteItem = menu.findItem(R.id.menuid_fragment_mark_favorite) != null;
        if (hasFavoriteItem) {
            optionsMenu = menu;
            bottomFavoriteMenu = true;
        }

        if (isFamily()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_family_bottom, menu);
        }
    }

    /**
     * The bottom menu follows the same visibility rules as the top menu.
     */
    public void onPrepareBottomOptionsMenu(Menu menu) {
        updateOptionsMenu(menu);
    }
    
    /**
     * Tracks the start, then hands the controller a share target screen built by ServiceProvider.
     */
    private void startShareToTv() {
        getAnalytics().trackEvent(Event.SHARE_TO_TV_STARTED);

        getSourceHolderFragmentController().sendToShareTarget(
                ServiceProvider.createShareToTvScreen(getContext()));
    }

    /**
     * Save event with the item source and cloud extras, sent through the monitor instance rather
     * than through getAnalytics().
     */
    private void logSaveToDevice() {
        AnalyticsParams params = createItemParams();
        AnalyticsManager.monitor.trackEventWithExtras(Event.SAVE_TO_DEVICE, params);
    }

    /**
     * Tracks SHARE with item extras, then asks the controller for a secure link.
     */
    private void shareItem() {
        AnalyticsParams params = createItemParams();
        getAnalytics().trackEventWithExtras(Event.SHARE, params);

        getSourceHolderFragmentController().openSecureLink();
    }

    /**
     * Family post event: the FAMILY_POST action and the item source, plus a face-hint flag when
     * the item id is among the controller's face tooltip ids.
     */
    private void postToFamilyHub() {
        AnalyticsParams params = createActionParams(ExtraValue.FAMILY_POST);
        addFaceDetectedHint(params);
        AnalyticsManager.monitor.trackEventWithExtras(Event.FAMILYHUB, params);
    }

    private void logRemoveFromFamilyHub() {
        AnalyticsParams params = createActionParams(ExtraValue.FAMILY_REMOVE);
        AnalyticsManager.monitor.trackEventWithExtras(Event.FAMILYHUB, params);
    }

    /**
     * Clears the request, so the bar hides whatever uiVisible holds.
     */
    private void hideNetworkProgress() {
        progressRequested = false;
        updateProgressVisibility();
    }

    /**
     * Listens for system UI changes on the progress view and sets its top margin to the status bar
     * height so it sits below the status bar. The cast requires the view's parent to be a
     * RelativeLayout.
     */
    private void initNetworkProgress(View view) {
        networkProgress = view.findViewById(R.id.openitem_network_progress);
        networkProgress.setOnSystemUiVisibilityChangeListener(
                this::onSystemUiVisibilityChanged);

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) networkProgress.getLayoutParams();
        layoutParams.topMargin = getStatusBarHeight();
        networkProgress.setLayoutParams(layoutParams);
    }

    /**
     * True when the plugin's table has a row for this item key; updateOptionsMenu stops early
     * without one.
     */
    private boolean hasLocalItem() {
        return MediaMetadataUtils.findItemByKey(getItemId(), getRefreshablePlugin().getTable()) != null;
    }

    /**
     * Skipped for plugin id 1024, the same id isFamily tests. When no write is pending, the stored
     * favorite state wins and the controller flag is flipped to match it. When a write is pending,
     * the flag is shown as it is, because it holds the user's latest choice.
     */
    private void refreshFavoriteState() {
        if (getRefreshablePlugin().getId() == 1024) {
            return;
        }
        if (!favoriteDelayPending) {
            Record item = MediaMetadataUtils.findItemByKey(getItemId(), getRefreshablePlugin().getTable());
            if (item == null) {
                return; // nothing to do, the item is not on DB
            }
            final boolean favorite = MediaMetadataUtils.isFavorite(item);
            // make the fragment controller in sync with the item status
            if (favorite != getSourceHolderFragmentController().isTooltipShown()) {
                getSourceHolderFragmentController().toggleTooltipShown();
            }

            invalidateFavoriteItem(favorite);
        } else {
            // while we are waiting to update the favourite we show the new (expected) state
            invalidateFavoriteItem(getSourceHolderFragmentController().isTooltipShown());
        }
    }

    /**
     * True when the controller's event bus holds an entry for this item key and plugin id; such
     * items get no save option.
     */
    private boolean isItemFlagged() {
        return Controller.getInstance().getEventBus().exists(
                getItemId(), getRefreshablePlugin().getId());
    }

    /**
     * Delegates to isUploadedWithoutLocalPath on the stored row; the save option is shown only
     * when that holds.
     */
    private boolean isItemLocallyAvailable() {
        final Record item = MediaMetadataUtils.findItemByKey(getItemId(), getRefreshablePlugin().getTable());
        return MediaMetadataUtils.isUploadedWithoutLocalPath(item);
    }

    /**
     * Rebuilt on every tap. It is cleared first so items are not duplicated, then filled in order:
     * family post, the helper's share items (which depend on premiumStatus), then share to TV.
     * Finally every submenu item is routed back to onOptionsItemSelected.
     */
    private void populateShareMenu(MenuItem item) {
        item.getSubMenu().clear();
        addFamilyMenuItem(item.getSubMenu());
        ShareMenuHelper.addShareItems(item, premiumStatus, getContext());
        addShareToTvMenuItem(item.getSubMenu());
        bindSubmenuClicks(item);
    }

    /**
     * Negation of isOmhOrigin on the row; buildInfoItems adds the info-bar row only when this is
     * false.
     */
    private boolean isNotLocalOnly(Record item) {
        return !MediaMetadataUtils.isOmhOrigin(item);
    }

    /**
     * Binds every submenu item, including those added by ShareMenuHelper, so their clicks reach
     * the same switch as the top-level items.
     */
    private void bindSubmenuClicks(MenuItem item) {
        for (int i = 0; i < item.getSubMenu().size(); i++) {
            item.getSubMenu().getItem(i).setOnMenuItemClickListener(
                    this::onOptionsItemSelected);
        }
    }

    /**
     * Requires arguments to be set; an absent key means false.
     */
    private boolean itemBelongsToLabel() {
        return getArguments().getBoolean(ITEM_BELONG_TO_LABEL, false);
    }

    /**
     * Marks the bar as wanted; it appears only while uiVisible is true.
     */
    private void showNetworkProgress() {
        progressRequested = true;
        updateProgressVisibility();
    }

    /**
     * Takes the first id from handleLuidAddToFolder's result and opens the add picker. An empty
     * list opens nothing and leaves selectedFolderId unchanged.
     */
    private void launchAddToFolder(List<Long> folderIds) {
        if (!folderIds.isEmpty()) {
            selectedFolderId = Optional.of(folderIds.get(0));
            addToFolderLauncher.launch(FolderPickerContract.getAddConfiguration());
        }
    }

    /**
     * Callback for the delete prompt when nothing else needs to happen afterwards.
     */
    private static void noOp() {
    }

    private String describeHideTooltip() {
        return "hiding tooltip on item " + getItemId();
    }

    /**
     * Example: a START event during fullscreen sets progressRequested to true, but uiVisible is
     * false, so the bar stays INVISIBLE until the system UI returns. INVISIBLE, unlike GONE, keeps
     * the bar's layout space.
     */
    private void updateProgressVisibility() {
        boolean visible = uiVisible && progressRequested;
        networkProgress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Removes tooltip id 4, the id that showFaceDetectedTooltip builds with.
     */
    private void hideTooltip(AppCompatActivity containerActivity) {
        Logger.debugWith(TAG_LOG, this::describeHideTooltip);
        Tooltip.remove(containerActivity, 4);
    }

    /**
     * Only the FULLSCREEN bit counts. For example, a visibility value with
     * SYSTEM_UI_FLAG_FULLSCREEN set gives uiVisible false and hides the bar.
     */
    private void onSystemUiVisibilityChanged(int visibility) {
        this.uiVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        updateProgressVisibility();
    }

    /**
     * Same as launchAddToFolder, but opens the move picker, whose result finishes the activity.
     */
    private void launchMoveToFolder(List<Long> folderIds) {
        if (!folderIds.isEmpty()) {
            selectedFolderId = Optional.of(folderIds.get(0));
            moveToFolderLauncher.launch(FolderPickerContract.getMoveConfiguration());
        }
    }

    private String describeNew() {
        return "New " + this + " with resourceNumber=" + resourceNumber;
    }

    /**
     * Runs when the add picker returns. A null album id or an empty selectedFolderId does nothing.
     * Otherwise the stored id is added to the picked album through the legacy handler with
     * progress UI, and errors are only logged.
     */
    private void handleAddToFolderResult(Long selectedAlbumId) {
        if (selectedAlbumId != null && selectedFolderId.isPresent()) {
            AddToFolderHandler addToFolderHandler = new AddToFolderHandler(
                    ServiceProvider.createTelemetry(), PlatformLocator.getSettings(),
                    getLocalization(), getController().getConnectionProvider());
            LegacyAddToFolderHandler handler = new LegacyAddToFolderHandler(
                    addToFolderHandler, getController().getConnectionProvider(), getLocalization());
            handler.handleSapiCallWithProgress(getActivity(),
                    Collections.singletonList(selectedFolderId.get()), selectedAlbumId)
                    .subscribe(RxUtils.emptyAction, RxUtils.logError);
        }
    }

    private void finishActivity(Activity context) {
        setRemovedResultAndFinish(context);
    }

    /**
     * Move result: adds the stored id to the chosen folder, and on completion finishes the
     * activity with the removed-from-folder result. The activity is captured before the call, so
     * completion finishes that activity even if getActivity() would return null by then.
     */
    private void performAddToFolder(Long result) {
        if (result != null && selectedFolderId.isPresent()) {
            Activity context = getActivity();
            AddToFolderHandler addToFolderHandler = new AddToFolderHandler(
                    ServiceProvider.createTelemetry(),
                    PlatformLocator.getSettings(), getLocalization(),
                    getController().getConnectionProvider()
            );
            addToFolderHandler.performSapiCall(
                    Collections.singletonList(selectedFolderId.get()),
                    result
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    () -> finishActivity(context),
                    RxUtils.logError
            );
        }
    }

    /**
     * Package-private setter that ResourceLoadTask calls around each load.
     */
    static void setNeaterVersionDownloading(boolean b) {
        neaterVersionDownloading = b;
    }

    private String describeCreated() {
        return "(Re)created " + this + " with resourceNumber=" + resourceNumber;
    }

    /**
     * Adds a normalized cloud name taken from the row's origin. A null row leaves the params
     * without a cloud extra.
     */
    private void putCloudExtra(AnalyticsParams parameters, Record item) {
        if (item == null) {
            return;
        }
        final String origin = MediaMetadataUtils.getOrigin(item);
        parameters.putString(
                ExtraKey.CLOUD,
                EventExtras.helper.normalizeCloud(origin)
        );
    }

    private void setPremiumStatus(@NonNull PremiumFeatureHookStatus premiumStatus) {
        this.premiumStatus = premiumStatus;
    }

    /**
     * containsAll on a one-element Vector acts as a membership test for this item id. When it
     * passes, the hint extra is the string "true"; otherwise the extra is absent.
     */
    private void addFaceDetectedHint(AnalyticsParams params) {
        final Vector<Long> items = new Vector<>(Collections.singletonList(getItemId()));
        if (Controller.getInstance().getFaceTooltipItemIds().containsAll(items)) {
            params.putString(ExtraKey.FACE_DETECTED_HINT_DISPLAYED, "true");
        }
    }

    private String describeCreateView() {
        return "onCreateView() " + this;
    }

    /**
     * Reads refreshablePlugin directly, so getRefreshablePlugin must have filled it before any
     * analytics params are built.
     */
    private void putItemExtra(AnalyticsParams parameters) {
        parameters.putValue(
                ExtraKey.ITEM,
                EventExtras.itemExtraForSource(refreshablePlugin.getLabel())
        );
    }

    private String describeDestroyView() {
        return "onDestroyView() " + this;
    }

    /**
     * Uses the row's "id" column as the key, unlike move and remove, which parse the guid. The
     * handler's result list then feeds launchAddToFolder on the main thread.
     */
    private void addToFolderOptionSelected() {
        Record record = getCurrentItem();
        Long itemId = record.getLong(record.getColumnIndex("id"));
        AddToFolderHandler addToFolderHandler = new AddToFolderHandler(
                ServiceProvider.createTelemetry(), PlatformLocator.getSettings(),
                getLocalization(), getController().getConnectionProvider());
        LegacyAddToFolderHandler handler = new LegacyAddToFolderHandler(
                addToFolderHandler, getController().getConnectionProvider(), getLocalization());
        handler.handleLuidAddToFolder(Collections.singletonList(itemId),
                refreshablePlugin)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::launchAddToFolder,
                        RxUtils.logError
                );
    }

    private String describeSaveState() {
        return "onSaveInstanceState() " + this;
    }

    private View createCopyrightedView(String lblKey, String value) {
        String copyrightedString = AppInitializer.getInstance().getLocalization()
                .getString("open_item_copyrighted_value");
        if (value.equals(copyrightedString)) {
            return createCopyView(lblKey, value, getActivity());
        }
        return null;
    }

    private String describeViewCreated() {
        return "onViewCreated() " + this;
    }

    /**
     * Public static so other screens can build the same row. It inflates with a null parent, so
     * layout attributes on the layout's root are ignored.
     */
    public static View createCopyView(String lblKey, String value, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View copyView = inflater.inflate(R.layout.vwopenitemcopyrighted, null);
        TextView lbl = copyView.findViewById(R.id.openitemcopyrighted_lbllabel);
        TextView val = copyView.findViewById(R.id.openitemcopyrighted_lblvalue);
        lbl.setText(lblKey);
        val.setText(value);
        return copyView;
    }

    /**
     * Label in the key colour and value in the value colour; also used for the raw column dump and
     * the analysis rows.
     */
    private View createDetailView(String label, String value) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View detailView = inflater.inflate(R.layout.vwopenitemdetail, null);
        TextView lbl = detailView.findViewById(R.id.openitemdetail_lblLabel);
        TextView val = detailView.findViewById(R.id.openitemdetail_lblValue);

        lbl.setText(label);
        lbl.setTextColor(getResources().getColor(R.color.common_info_text_key_color));
        val.setText(value);
        val.setTextColor(getResources().getColor(R.color.common_info_text_value_color));

        return detailView;
    }

    private static String describeCastError() {
        return "unable to cast activity to singletaplistener";
    }

    /**
     * Writes the controller flag as it stands when the delay ends, not when the write was
     * scheduled. For example, favorite, unfavorite, favorite within 3 s stores favorite once.
     * Clearing favoriteDelayPending lets the next toggle schedule anew.
     */
    private void updateFavoriteDelayed(long itemId) {
        FavoriteHelper.setFavorite(
                itemId,
                getRefreshablePlugin(),
                getSourceHolderFragmentController().isTooltipShown()
        );
        favoriteDelayPending = false;
    }

    private static String describeMissingParentFolder() {
        return "Parent folder id not set!";
    }

    private void finishAfterRemoveFromFolder() {
        setRemovedResultAndFinish(getActivity());
    }

    /**
     * Nulls the field only after disposing a live subscription; an already-disposed one stays
     * referenced.
     */
    private void disposeSubscription() {
        if (eventSubscription != null && !eventSubscription.isDisposed()) {
            eventSubscription.dispose();
            eventSubscription = null;
        }
    }

    private static String describeItemInfoHeader() {
        return "****** Item info ******";
    }

    /**
     * Draws only ObjectWrapper values, as an int resource id, and String values, as a URI. Null or
     * any other type leaves the view unchanged.
     */
    private void showResourceImage() {
        if (resource instanceof ObjectWrapper) {
            imageView.setImage(
                    ImageSource.resource(
                            (int) ((ObjectWrapper) resource).getValue()));
        } else if (resource instanceof String) {
            imageView.setImage(ImageSource.uri((String) resource));
        }
    }

    /**
     * For example, ("width", 640) gives "width = 640".
     */
    private static String formatKeyValue(String key, Object value) {
        return String.format("%s = %s", key, value);
    }

    /**
     * Extra name and value are both REMOVED_FROM_FOLDER. They are returned with RESULT_OK before
     * the activity finishes.
     */
    private void setRemovedResultAndFinish(Activity activity) {
        String result = "REMOVED_FROM_FOLDER";
        Intent returnIntent = new Intent()
                .putExtra(result, result);
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }

    /**
     * Dumps every column of the row as a name/value row and logs each pair. String.valueOf makes
     * null values appear as "null".
     */
    private void addInfoRows(Record item, ViewGroup layItemDetails) {
        for(int i=0; i < item.getColumnCount(); i++) {
            String name = item.getDescriptor().getColumnName(i);
            Object value = item.getValue(i);
            layItemDetails.addView(createDetailView(name, String.valueOf(value)));
            Logger.info(TAG_LOG, () -> formatKeyValue(name, value));
        }
    }

    /**
     * Source label and cloud extras for the controller's current media item; the cloud extra is
     * omitted when that item is null.
     */
    private AnalyticsParams createItemParams() {
        AnalyticsParams params = new AnalyticsParams();
        putItemExtra(params);
        putCloudExtra(params, getCurrentItem());
        return params;
    }

    /**
     * For example, translated "cat" with confidence 0.8734 gives "cat (0.87)" in a default locale
     * that uses a point for decimals.
     */
    private static String formatMlkitTag(TagInfo tag) {
        return String.format(Locale.getDefault(), "%s (%.2f)",
                tag.getTranslated(), tag.getConfidence());
    }

    /**
     * Action plus item source extras; there is no cloud extra.
     */
    private AnalyticsParams createActionParams(ExtraValue action) {
        AnalyticsParams params = new AnalyticsParams();
        params.putValue(
                ExtraKey.ACTION,
                action
        );
        putItemExtra(params);
        return params;
    }

    /**
     * Runs on the main thread through map in showInfoDetails. It adds the faces count, the locally
     * stored tags and the freshly analyzed tags one per line, then runs continuation so the raw
     * columns follow. The local tags call uses blockingGet, so it waits for that query before the
     * tag rows are added.
     */
    private Pair2<List<TagInfo>, Integer> addFaceAnalysisRows(
            ViewGroup layItemDetails, String guid,
            Runnable continuation,
            Pair2<List<TagInfo>, Integer> analyzed
    ) {
        layItemDetails.addView(createDetailView("Faces count",
                analyzed.getRight().toString()));
        List<String> localTags = MlKitTagger.localTags(guid, refreshablePlugin).blockingGet();
        layItemDetails.addView(createDetailView("Local tags",
                StringUtil.join(localTags, "\n")));
        Observable<String> tagsObservable = Observable.fromIterable(analyzed.getLeft())
                .map(SourceHolderFragment::formatMlkitTag);
        List<String> analyzedTags = tagsObservable.toList().blockingGet();
        layItemDetails.addView(createDetailView("ML Kit tags",
                StringUtil.join(analyzedTags, "\n")));
        continuation.run();
        return analyzed;
    }

    /**
     * With the switch off, only the raw columns appear. With it on, analysis starts only for
     * MediaSourcePlugin sources with a non-blank guid. zip emits only when both tagging and face
     * detection emit. If either completes empty, or the source or guid check fails, nothing is
     * added, not even the columns.
     */
    private void showInfoDetails(final ViewGroup layItemDetails) {
        Logger.info(TAG_LOG, SourceHolderFragment::describeItemInfoHeader);
        final Record currentContent = getCurrentItem();
        final Runnable continuation =
                () -> addInfoRows(currentContent, layItemDetails);
        if (!mlkitEasterEggEnabled) {
            continuation.run();
        } else {
            if (refreshablePlugin instanceof MediaSourcePlugin) {
                final String guid = MediaMetadataUtils.getGuid(currentContent);
                if (StringUtil.isNotBlank(guid)) {
                    Maybe.zip(MlKitTagger.generateTags(currentContent, requireContext()),
                            MlKitTagger.detectFaces(currentContent, requireContext()),
                            Pair2::new)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .map(p -> addFaceAnalysisRows(layItemDetails, guid, continuation, p))
                            .subscribe(p -> { }, RxUtils.logError);
                }
            }
        }
    }

    /**
     * Item held by the fragment controller; other methods look the row up in the table by key
     * instead.
     */
    private Record getCurrentItem() {
        return getSourceHolderFragmentController().getMediaItem();
    }

    private String describeSetResource(VersionHolder version) {
        return "setResource " + version + "(was: " + resource + ")";
    }

    private static String describeSameResource() {
        return "It is the same resource or a neater version, no need to redraw";
    }

    private static String describeSetResourceInternal(Object resource) {
        return "setResourceInternal: " + resource;
    }

    /**
     * START shows an indeterminate bar, UPDATE switches to determinate and sets the event's
     * percent, and END hides the bar; other types are ignored. subscribeNetworkEvents delivers
     * these on the main thread.
     */
    private void onNetworkEvent(NetworkOperationObserver.NetworkOperationEvent networkEvent) {
        switch (networkEvent.getType()) {
            case START:
                networkProgress.setIndeterminate(true);
                showNetworkProgress();
                break;
            case UPDATE:
                networkProgress.setIndeterminate(false);
                showNetworkProgress();
                networkProgress.setProgress(networkEvent.getData().getPercent());
                break;
            case END:
                hideNetworkProgress();
                break;
            default:
                break; // do nothing
        }
    }

    /**
     * Consumes only the back key, which closes the open panel; other keys pass on.
     */
    private boolean onBackKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toggleInfoPanel(view);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the post-to-family entry only while FamilyHelper reports isFamilyLocked; its title
     * comes from getPostToFamilyTitle.
     */
    private void addFamilyMenuItem(SubMenu subMenu) {
        if (FamilyHelper.getInstance().isFamilyLocked()) {
            subMenu.add(
                    0,
                    R.id.menuid_post_to_family,
                    0,
                    getPostToFamilyTitle()
            );
        }
    }

    /**
     * Queries relation rows for the stored item with its geolocalized label names; with no stored
     * row the list stays empty. For label items with non-blank labels text, it adds a shared-by
     * row. Outside family sources, when isNotLocalOnly is false, it adds a row with the state
     * resolver's info-bar text if there is any.
     */
    private List<MetadataQuery.QueryRow> buildInfoItems() {
        Record currentContent =  MediaMetadataUtils.findItemByKey(getItemId(), getRefreshablePlugin().getTable());
        MetadataQuery adapter = getRefreshablePlugin().getAdapter(currentContent);
        LabelsItemInfoFactory labelsFactory = LabelsItemInfoFactory.create();
        List<MetadataQuery.QueryRow> info = new ArrayList<>();

        if (currentContent != null) {
            info = adapter.queryRelations(currentContent,
                    labelsFactory.getGeolocalizedLabelNames(currentContent),
                    Controller.getInstance().getStorage());

            if (itemBelongsToLabel()) {
                // The owner column is passed to the labels factory together with the label id.
                final String owner = currentContent.getString(currentContent.getColumnIndex("owner"));
                String text = labelsFactory.getLabelsText(getLabelId(), owner);
                if (!StringUtil.isBlank(text)) {
                    info.add(new MetadataQuery.QueryRow(null,
                            getLocalization().getString("shared_by_info"), text));
                }
            }
        }

        if (!isFamily() && !isNotLocalOnly(currentContent)) {
            OpenItemStateResolver openItemStateResolver = ServiceProvider.createMainScreenController(getRefreshablePlugin());
            final String infoBarText = openItemStateResolver.getInfoBarText(
                    openItemStateResolver.resolveState(currentContent));
            if (infoBarText != null) {
                info.add(new MetadataQuery.QueryRow(null,
                        getLocalization().getString("open_item_info"), infoBarText));
            }
        }

        return info;
    }

    /**
     * Added only for plugin id 2048, and only when the backup options report satisfied.
     */
    private void addShareToTvMenuItem(SubMenu subMenu) {
        if (getRefreshablePlugin().getId() == 2048
                && ServiceProvider.createBackupOptions().isSatisfied()) {
            subMenu.add(
                    0,
                    R.id.menuid_share_to_tv,
                    0,
                    getShareToTvTitle()
            );
        }
    }

    /**
     * Parses the row guid as a long, so a non-numeric guid throws NumberFormatException, and
     * stores it. It then asks the handler to filter that id for this source, and
     * launchMoveToFolder replaces the stored id with the first filtered id.
     */
    private void moveToFolderOptionSelected() {
        Record record = getCurrentItem();
        String myGuid = MediaMetadataUtils.getGuid(record);
        Long itemId = Long.parseLong(myGuid);
        selectedFolderId = Optional.of(itemId);
        AddToFolderHandler addToFolderHandler = new AddToFolderHandler(
                ServiceProvider.createTelemetry(), PlatformLocator.getSettings(),
                getLocalization(), getController().getConnectionProvider());
        addToFolderHandler.getFilteredItems(
                Collections.singletonList(itemId),
                refreshablePlugin)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::launchMoveToFolder,
                        RxUtils.logError
                );
    }

    /**
     * Deserialized from the arguments on every call; without the key, a default PreviewerOption is
     * used.
     */
    private PreviewerOption getPreviewerOption() {
        if (getArguments().containsKey("PreviewerOption")) {
            return  (PreviewerOption)
                    getArguments().getSerializable("PreviewerOption");
        } else {
            return new PreviewerOption();
        }
    }

    /**
     * Flips the controller flag and updates the menu at once, then schedules the stored write, so
     * rapid taps cost one write. It also marks the favorite tip as shown.
     */
    private void toggleFavorite() {
        getSourceHolderFragmentController().toggleTooltipShown();
        invalidateFavoriteItem(getSourceHolderFragmentController().isTooltipShown());

        scheduleFavoriteUpdate(getItemId());

        tipsController.markTipsShown(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_FAVORITE);
    }

    /**
     * Nothing changes when the item has no stored row. Otherwise it sets save visibility, then the
     * family items or the favorite state, then album and delete by ownership, then the folder
     * items. When PreviewerOption enables folder options, remove follows
     * showRemoveFromFolderOption and move is shown; otherwise add-to-folders follows ownership.
     */
    private void updateOptionsMenu(Menu menu) {
        if (!hasLocalItem()) {
            return;
        }

        if (isItemLocallyAvailable() && !isItemFlagged()) {
            showMenuItem(menu, R.id.menuid_savetogallery);
        } else {
            hideMenuItem(menu, R.id.menuid_savetogallery);
        }

        // Import and remove are exclusive, so one is shown and the other hidden.
        if (isFamily()) {
            if (isItemInFamilyHub()) {
                showMenuItem(menu, R.id.menuid_singleitem_removeFromFamilyHub);
                hideMenuItem(menu, R.id.menuid_singleitem_importToMyAccount);
            } else {
                showMenuItem(menu, R.id.menuid_singleitem_importToMyAccount);
                hideMenuItem(menu, R.id.menuid_singleitem_removeFromFamilyHub);
            }
        } else {
            refreshFavoriteState();
        }

        if (isUserTheOwnerOfCurrentItem()) {
            showMenuItem(menu, R.id.menuid_fragment_add_to_album);
            showMenuItem(menu, R.id.menuid_delete);
        } else {
            hideMenuItem(menu, R.id.menuid_fragment_add_to_album);
            hideMenuItem(menu, R.id.menuid_delete);
        }

        if (getPreviewerOption().getShowFolderOptions()){
            MenuItem itemRemove = menu.findItem(R.id.menuid_fragment_remove_from_folder);
            if (itemRemove != null)
                itemRemove.setVisible(getPreviewerOption().showRemoveFromFolderOption());
            MenuItem itemMove = menu.findItem(R.id.menuid_fragment_move_to_folder);
            if (itemMove != null)
                itemMove.setVisible(true);
        } else {
            MenuItem item = menu.findItem(R.id.menuid_fragment_add_to_folders);
            if (item != null) {
                item.setVisible(isUserTheOwnerOfCurrentItem());
            }
        }
    }

    /**
     * Opens the delete prompt, then tracks DELETE with item extras.
     */
    private void deleteItem() {
        performDelete();
        AnalyticsParams params = createItemParams();
        getAnalytics().trackEventWithExtras(Event.DELETE, params);
    }

    /**
     * Shared by onCreate, for saved state, and setArguments, for fragment arguments, so
     * SET_ZOOMABLE and SET_RESOURCE_NUMBER mean the same in both. A null bundle leaves the fields
     * unchanged.
     */
    private void restoreState(Bundle state) {
        if (state != null) {
            zoomable = state.getBoolean(SET_ZOOMABLE);
            resourceNumber = state.getInt(SET_RESOURCE_NUMBER, DEFAULT_RESOURCE_NUMBER);

            // getLong returns 0 when "selectedGuid" is absent, so any non-null bundle, arguments
            // included, makes selectedFolderId present. onSaveInstanceState writes 0 for an empty
            // value, so an empty id comes back as Optional.of(0L).
            selectedFolderId = Optional.of(state.getLong("selectedGuid"));
        }
    }

    /**
     * At most one write is pending. A second toggle within 3000 ms flips only the flag, and the
     * runnable already queued stores whatever the flag holds when it runs.
     */
    private void scheduleFavoriteUpdate(long itemId) {
        // schedule update into the future
        if (!favoriteDelayPending) {
            favoriteDelayPending = true;
            pendingRunnable = () -> updateFavoriteDelayed(itemId);
            handler.postDelayed(pendingRunnable, 3000L);
        }
    }

    /**
     * Starts a save of this item, invalidating the menu through onStartCallback. toExternal is
     * passed as the download-folder flag, with no success callback and no share.
     */
    private void saveToGallery(boolean toExternal) {
        saveItemsWithCallbacks(this::invalidateMenu, null, toExternal, false);
    }

    /**
     * Removes the item, with its guid parsed as a long, from the parent folder given by
     * PreviewerOption, then finishes with the removed result. Without a parent id it only logs an
     * error.
     */
    private void removeFromFolderOptionSelected() {
        List<Long> items = new ArrayList<>();
        Record record = getCurrentItem(); 
        String myGuid = MediaMetadataUtils.getGuid(record);
        Long itemId = Long.parseLong(myGuid);
        items.add(itemId);
        Long parentItemID = getPreviewerOption().getParentFolderId();
        if (parentItemID != null) {
            RemoveFromFolderHandler removeFromFolderHandler =
                    new RemoveFromFolderHandler(ServiceProvider.createTelemetry(),
                            PlatformLocator.getSettings(),
                            getLocalization(),
                            getController().getConnectionProvider());
            removeFromFolderHandler.handleRemoveFromFolder(items, parentItemID)
                    .subscribe(
                            this::finishAfterRemoveFromFolder,
                            RxUtils.logError
                    );
        } else {
            Logger.errorWith(TAG_LOG, SourceHolderFragment::describeMissingParentFolder);
        }
    }

    /**
     * Showing the panel tracks the info-page activity name with the item source extra. Hiding it
     * calls trackCurrentActivity with null params.
     */
    protected void toggleInfoPage(boolean show) {
        if (show) {
            String name = getLocalization().getString("monitor_tag_activity_androidinfopage");
            AnalyticsParams params = new AnalyticsParams();
            params.putValue(
                    ExtraKey.ITEM,
                    EventExtras.itemExtraForSource(refreshablePlugin.getLabel())
            );
            getAnalytics().trackActivityName(getContainerActivity(), name, params);
        } else {
            getAnalytics().trackCurrentActivity(getContainerActivity(), null);
        }
    }

    /**
     * Overridable lookup of the name view. It may return null, which populateInfoPanel tolerates.
     */
    protected TextView findNameView(View infoPanel) {
        return infoPanel.findViewById(R.id.openitem_lblname);
    }

    protected void populateInfoPanel(View infoPanel) {
        TextView nameView = findNameView(infoPanel);
        ViewGroup layItemDetails = infoPanel.findViewById(R.id.openitem_layitemdetails);

        layItemDetails.removeAllViews();

        for (MetadataQuery.QueryRow pair : buildInfoItems()) {
            if (StringUtil.isBlank(pair.extra)) {
                continue;
            }
            View detailView;
            if(pair.key == null){
                detailView = createDetailView(pair.value, pair.extra);
            } else {
                if(pair.key.equals("name")){
                    if(nameView != null)
                        nameView.setText(pair.extra);
                    continue;
                } else if (pair.key.equals("upload_content_status")) {
                    detailView = createCopyrightedView(pair.value, pair.extra);
                } else {
                    detailView = createDetailView(pair.value, pair.extra);
                }
            }
            if (detailView != null){
                layItemDetails.addView(detailView);
            }
        }
        // A new listener is attached on every call, so the click count restarts whenever the panel
        // is rebuilt.
        layItemDetails.setOnClickListener(
                new TenClickListener(() -> showInfoDetails(layItemDetails)));
    }

    /**
     * The result comes from the connection provider, given this screen and the no_connection_toast
     * text. The host must be a BaseScreen.
     */
    protected boolean isConnectedOrToast() {
        BaseScreen activity = (BaseScreen) getActivity();
        Controller controller = getController();
        return controller.getConnectionProvider().isScreenVisible(activity,
                        controller.getStorage().getString("no_connection_toast"));
    }

    /**
     * Does nothing before onViewCreated has found the bar.
     */
    protected void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Null is ignored, so a failed load keeps the previous image. Otherwise it stores the resource
     * and, if the view has not been found yet, looks it up in the activity. With no view, the
     * image is drawn later by onViewCreated.
     */
    protected void setResourceInternal(Object resource) {
        Logger.traceWith(TAG_LOG, () -> describeSetResourceInternal(resource));
        if(resource == null) {
            return;
        }

        this.resource = resource;
        if(imageView == null){
            if(getActivity() != null){
                imageView = getActivity().findViewById(R.id.openitem_image);
            }
        }

        if(imageView != null){
            showResourceImage();
        }
    }

    /**
     * True when the family metadata reports the item as owned by the current profile user id;
     * updateOptionsMenu then shows remove instead of import.
     */
    protected boolean isItemInFamilyHub() {
        ProfileHelper profileHelper = ServiceProvider.createProfileHelper(getContext());
        FamilyItemsMetadata familyItemsMetadata = new FamilyItemsMetadata();
        String profileUserName = profileHelper.getUserId();
        return familyItemsMetadata.isOwnedBy(getItemId(), profileUserName);
    }

    /**
     * Network progress events from the controller, delivered on the main thread and disposed in
     * onDetach.
     */
    protected void subscribeNetworkEvents() {
        eventSubscription =
                getSourceHolderFragmentController().getOperationEvents()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::onNetworkEvent,
                                RxUtils.logError
                        );
    }

    protected void showMenuItem(Menu menu, int menuItemId) {
        MenuItem item = menu.findItem(menuItemId);
        if (item != null) {
            item.setVisible(true);
        }
    }

    /**
     * True only when the arguments mark the item as in a label and that label exists and is a face
     * label.
     */
    protected boolean isFaceLabel() {
        boolean shouldShowFaceOption = false;
        if (itemBelongsToLabel()) {
            Label label = getLabel();
            if (label != null && label.isFace()) {
                shouldShowFaceOption = true;
            }
        }

        return shouldShowFaceOption;
    }

    /**
     * Asks the host to rebuild the options menu, which leads to onPrepareOptionsMenu; does nothing
     * when detached.
     */
    protected void invalidateMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Showing the panel tracks the page and makes the panel clickable and focused so it receives
     * the back key; a click anywhere on it closes it again. Hiding it tracks the exit and uses
     * GONE.
     */
    protected void toggleInfoPanel(View infoPanel) {
        if (infoPanel.getVisibility() == View.VISIBLE) {
            toggleInfoPage(false);
            infoPanel.setVisibility(View.GONE);
        } else {
            toggleInfoPage(true);
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.setClickable(true);
            infoPanel.setFocusableInTouchMode(true);
            infoPanel.requestFocus();
            infoPanel.setOnKeyListener(this::onBackKey);
            infoPanel.setOnClickListener(this::toggleInfoPanel);
        }
    }

    // Whether the network progress bar and its events are handled; subclasses may disable it
    protected boolean usesSystemUiVisibility() {
        return true;
    }

    /**
     * Stops on an oversize item, which shows a toast, or when there is no connection. The label id
     * is -1 when the item was not opened from a label, and the handler is kept in a field.
     */
    public void addToLabelOptionSelected() {
        if (!showSizeWarningIfNeeded(R.string.item_not_backed_up_toast)
                && isConnectedOrToast()) {
            Vector<Long> items = new Vector<>(1);
            items.add(getItemId());
            addToLabelHandler = new AddToLabelHandler(getRefreshablePlugin(),
                    getController(), getLocalization());
            long labelId = itemBelongsToLabel() ? getLabelId() : -1L;
            addToLabelHandler.startAddTaskFromScreen(items, this, labelId);
        }
    }

    /**
     * Closes the stored menu; does nothing when no favorite-bearing menu was stored.
     */
    @Override
    public void closeShareMenu() {
        Menu menu = this.optionsMenu;
        if (menu != null) {
            menu.close();
        }
    }

    /**
     * Single-item delete prompt; the completion callback does nothing here.
     */
    protected void performDelete() {
        Vector<Long> itemsToDelete = new Vector<>();
        itemsToDelete.add(getItemId());
        DeleteDialogController controller =
                new DeleteDialogController(itemsToDelete,
                        getRefreshablePlugin(),
                        (BaseScreen) getActivity(),
                        getController());
        controller.runDeletePrompt(SourceHolderFragment::noOp);
    }

    protected void onFallbackImageChanged(boolean isFallback){
        //Empty, To be implemented by derived class.
    }

    /**
     * Resets the zoom if the view exists.
     */
    public void fitScreen() {
        if(imageView != null)
            imageView.resetZoom();
    }

    /**
     * Empty hook, called from onDestroyView.
     */
    public void freeBitmap() {

    }

    /**
     * Acts only when nothing has been drawn yet. It sets a fixed drawable resource id as the
     * background and reports the fallback to subclasses.
     */
    protected void showFallbackImage() {
        if(imageView != null && resource == null) {
            if(getActivity() != null){
                imageView.setBackground(getActivity().getResources().getDrawable(2131231686));
                onFallbackImageChanged(true);
            }
        }
    }

    public Cast getCastController() {
        return PlatformLocator.getCast();
    }

    /**
     * Localized strings come from the controller's storage.
     */
    protected MessageResolver getLocalization() {
        return getController().getStorage();
    }

    /**
     * The first call resolves the source by REFRESHABLE_PLUGIN_ID from the task queue and caches
     * it, so later argument changes are not picked up.
     */
    protected SyncSource getRefreshablePlugin() {
        if (refreshablePlugin == null) {
             refreshablePlugin = getController().getTaskQueue()
                    .getSyncSource(getArguments().getInt(REFRESHABLE_PLUGIN_ID));
        }
        return refreshablePlugin;
    }

    public Object getResource() {
        return resource;
    }

    /**
     * Created on first use with the current activity, plugin and item id, then reused. onAttach
     * makes the first call after super.onAttach, so the activity is set by then.
     */
    public FaceDetectionShareController getSourceHolderFragmentController() {
        if (fragmentController == null) {
            fragmentController = new FaceDetectionShareController(getActivity(),
                    this, getRefreshablePlugin(), getItemId());
        }

        return fragmentController;
    }

    /**
     * getIdentifier returns 0 when the platform dimen is missing, so the result stays 0 and no
     * margin is added.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Posted to the UI thread so callers on other threads can hide the tooltip; nothing happens
     * without a container activity.
     */
    @Override
    public void hideFaceDetectedTooltip() {
        AppCompatActivity activity = getContainerActivity();
        if(activity == null) {
            return;
        }

        activity.runOnUiThread(() -> hideTooltip(activity));
    }

    /**
     * Acts only when a favorite-bearing menu is stored and the fragment is added;
     * bottomFavoriteMenu picks which pair of items FavoriteHelper updates.
     */
    public void invalidateFavoriteItem(boolean tooltipShown) {
        if (optionsMenu != null && isAdded()) {
            MenuItem favorite = FavoriteHelper
                    .findFavoriteItem(optionsMenu, bottomFavoriteMenu);
            MenuItem nonFavorite =  FavoriteHelper
                    .findNonFavoriteItem(optionsMenu, bottomFavoriteMenu);
            FavoriteHelper.updateMenuItems(getContainerActivity(), tooltipShown, favorite, nonFavorite);
        }
    }

    /**
     * Plugin id 1024 marks family, which drives menu inflation and favorite handling.
     */
    public boolean isFamily() {
        return getRefreshablePlugin().getId() == 1024;
    }

    public boolean isImageZoomed() {
        return imageView != null && imageView.isZoomedIn();
    }

    /**
     * Uses the stored row; no row means the item is not oversize.
     */
    public boolean isItemOverMaxSize() {
        Record item = MediaMetadataUtils.findItemByKey(getItemId(), getRefreshablePlugin().getTable());
        return item != null && MediaMetadataUtils.exceedsSizeLimit(item);
    }

    public boolean isNeaterVersionDownloading() {
        return neaterVersionDownloading;
    }

    @Override
    public boolean isShareMenuOpened() {
        return shareMenuOpened;
    }

    /**
     * Looks up the stored row and asks whether the current user owns it. Album, delete, folder and
     * cast item visibility depend on this.
     */
    public boolean isUserTheOwnerOfCurrentItem() {
        return MediaMetadataUtils.isOwnedByCurrentUser(
                MediaMetadataUtils.findItemByKey(
                        getItemId(), getRefreshablePlugin().getTable()));
    }

    protected Controller getController() {
        return Controller.getInstance();
    }

    /**
     * Handles request code 123 with RESULT_OK. Depending on which extra is present, it either adds
     * the items to the chosen label or creates a new label with them. The superclass is called
     * afterwards in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 123
                && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                ActivityResultUtils.addItemsToLabel(
                        data,
                        (BaseScreen) getActivity(),
                        getController()
                );
            } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                ActivityResultUtils.createLabelWithItems(
                        data,
                        (BaseScreen) getActivity(),
                        getController()
                );
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts controller observation and, when network progress is used, the event subscription;
     * onDetach undoes both in reverse order.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getSourceHolderFragmentController().startObserving();

        if (usesSystemUiVisibility()) {
            subscribeNetworkEvents();
        }
    }

    /**
     * Restores saved state before logging, so the log shows the restored resourceNumber. The
     * premium hook stream is deduplicated, read on io, applied on main, and kept until onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        Logger.debugWith(TAG_LOG, this::describeCreated);

        setHasOptionsMenu(true);

        hookStatusSubscription = ServiceProvider.createCouponRepository().observeHookStatus()
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::setPremiumStatus,
                        RxUtils.logError
        );
    }

    /**
     * The cast item is hidden unless the current user owns the item, and then it is visible only
     * for read-only sources. optionsMenu is replaced only when this menu has the favorites item.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (!isFamily()) {
            inflater.inflate(R.menu.menu_singleitem_not_family, menu);
        }

        if (isFaceLabel()) {
            inflater.inflate(R.menu.menu_singleitem_face, menu);
        }

        MenuItem mediaRouteItem = ChromecastMenuHelper.setupChromecastItem(menu, getCastController());
        if (mediaRouteItem != null) {
            if (!isUserTheOwnerOfCurrentItem()) {
                mediaRouteItem.setVisible(false);
            } else {
                mediaRouteItem.setVisible(getRefreshablePlugin().isReadOnly());
            }
        }

        final boolean hasFavoriteItem = menu.findItem(R.id.menuid_favorites) != null;
        // we save a reference to the options menu only when favorite is present
        if (hasFavoriteItem) {
            optionsMenu = menu;
            bottomFavoriteMenu = false;
        }
    }

    /**
     * The layout comes from getLayoutResId, so subclasses can swap it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        Logger.traceWith(TAG_LOG, this::describeCreateView);
        return inflater.inflate(getLayoutResId(), container, false);
    }

    /**
     * Disposes the hook subscription opened in onCreate.
     */
    @Override
    public void onDestroy() {
        if (hookStatusSubscription != null) {
            hookStatusSubscription.dispose();
            hookStatusSubscription = null;
        }
        super.onDestroy();
    }

    /**
     * Cancels a running load with interrupt and detaches the tap listener. It removes the
     * visibility listener under the same condition that called initNetworkProgress.
     */
    @Override
    public void onDestroyView() {
        Logger.traceWith(TAG_LOG, this::describeDestroyView);

        super.onDestroyView();
        freeBitmap();

        if(resourceLoadTask != null) {
            resourceLoadTask.cancel(true);
        }

        if(imageView != null){
            imageView.setSingleTapListener(null);
        }

        if(usesSystemUiVisibility()) {
            networkProgress.setOnSystemUiVisibilityChangeListener(null);
        }
    }

    /**
     * Stops observation before disposing the network subscription, mirroring onAttach.
     */
    @Override
    public void onDetach() {
        getSourceHolderFragmentController().stopObserving();

        if (usesSystemUiVisibility()) {
            disposeSubscription();
        }

        super.onDetach();
    }

    /**
     * Returns false after the save, album, folder and cover actions and for unrecognized ids.
     * Every other handled id returns true, including the oversize early exits.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Reset first, so only a share tap leaves the flag set.
        shareMenuOpened = false;
        Long itemId = getItemId();
        switch (menuItem.getItemId()) {
            // All four favorite ids, from the top and bottom menus, share one toggle.
            case R.id.menuid_fragment_mark_favorite :
            case R.id.menuid_fragment_mark_non_favorite :
            case R.id.menuid_favorites :
            case R.id.menuid_non_favorites :
                toggleFavorite();
                break;
            case R.id.menuid_savetogallery :
                saveToGallery(false);
                return false;
            case R.id.menuid_fragment_add_to_album :
                addToLabelOptionSelected();
                return false;
            case R.id.menuid_fragment_add_to_folders :
                addToFolderOptionSelected();
                return false;
            case R.id.menuid_fragment_move_to_folder :
                moveToFolderOptionSelected();
                return false;
            case R.id.menuid_fragment_remove_from_folder :
                removeFromFolderOptionSelected();
                return false;
            case R.id.menuid_share_with_permissions :
                shareItem();
                break;
            // Share-via tracks SHARE and lets the controller share from the container screen.
            case R.id.menuid_share_via : {
                AnalyticsParams params = createItemParams();
                getAnalytics().trackEventWithExtras(Event.SHARE, params);
                getSourceHolderFragmentController().shareItemFrom((BaseScreen) getContainerUiScreen());
                break;
            }
            // Fills the submenu before it opens and marks the share tip as shown.
            case R.id.menuid_fragment_share :
            case R.id.menuid_share :
                populateShareMenu(menuItem);
                shareMenuOpened = true;
                tipsController.markTipsShown(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_SHARE);
                break;
            // Oversize items only show a toast and report the click as handled.
            case R.id.menuid_get_link :
                if (showSizeWarningIfNeeded(R.string.item_not_backed_up_toast)) {
                    return true;
                } else {
                    getSourceHolderFragmentController().shareItem();
                    getAnalytics().trackEventWithExtras(Event.SHARE, createItemParams());
                }
                break;
            // Inflates the stub once, then refreshes the content before toggling visibility.
            case R.id.menuid_fragment_info :
                if (infoPanel == null) {
                    ViewStub infoStub = getView().findViewById(R.id.stub_infopanel);
                    infoPanel = infoStub.inflate();
                }
                populateInfoPanel(infoPanel);
                toggleInfoPanel(infoPanel);
                break;
            case R.id.menuid_setAsCover :
                setAsCoverOptionSelected();
                return false;
            case R.id.menuid_share_to_tv:
                startShareToTv();
                break;
            // Import and remove both need an item id and a connection; remove also logs an event.
            case R.id.menuid_singleitem_importToMyAccount:
                if (itemId != null && isConnectedOrToast()) {
                    Vector<Long> items = new Vector<>();
                    items.add(itemId);
                    FamilyHubActionHandler actionHandler = new FamilyHubActionHandler(getController());
                    actionHandler.importItems(items, (BaseScreen) getActivity());
                }
                break;
            case R.id.menuid_singleitem_removeFromFamilyHub:
                if (itemId != null && isConnectedOrToast()) {
                    Vector<Long> items = new Vector<>();
                    items.add(itemId);
                    FamilyHubActionHandler actionHandler = new FamilyHubActionHandler(getController());
                    actionHandler.removeItems(items, (BaseScreen) getActivity());
                    logRemoveFromFamilyHub();
                }
                break;
            // Posting to family checks size before connection, and an oversize item returns at
            // once.
            case R.id.menuid_post_to_family:
                if (itemId != null) {
                    if (showSizeWarningIfNeeded(R.string.item_not_backed_up_toast)) {
                        return true;
                    } else if (isConnectedOrToast()) {
                        FamilyHubActionHandler actionHandler =
                                new FamilyHubActionHandler(getController());
                        Vector<Long> items = new Vector<>();
                        items.add(itemId);
                        actionHandler.shareItems(items, getRefreshablePlugin(),
                                (BaseScreen) getActivity());
                        postToFamilyHub();
                    }
                }
                break;
            case R.id.menuid_delete:
                deleteItem();
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * refreshFavoriteState runs first, so the favorite items reflect the current state even when
     * updateOptionsMenu returns early for an item without a stored row.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        refreshFavoriteState();
        updateOptionsMenu(menu);
    }

    /**
     * Only Integer and String resources are saved, not ObjectWrapper values, and selectedFolderId
     * is saved as 0 when empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.traceWith(TAG_LOG, this::describeSaveState);
        outState.putBoolean(SET_ZOOMABLE, zoomable);
        if (resource instanceof  Integer){
            outState.putInt(RESOURCE, (Integer) resource);
        } else if (resource instanceof  String){
            outState.putString(RESOURCE, (String) resource);
        }
        outState.putInt(SET_RESOURCE_NUMBER, resourceNumber);

        outState.putLong("selectedGuid", selectedFolderId.orElse(0L));
        super.onSaveInstanceState(outState);
    }

    /**
     * Flushes a pending favorite write: the delayed runnable is removed and posted again to run
     * next on the handler's queue instead of after the delay.
     */
    @Override
    public void onStop() {
        if (favoriteDelayPending) {
            handler.removeCallbacks(pendingRunnable);
            handler.post(pendingRunnable);
        }
        super.onStop();
    }

    /**
     * Hooks the tap listener when the activity implements it, where a failed cast only logs. It
     * then restores the saved resource, notifies the table observer of the current row, and sets
     * zoom.
     */
    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        Logger.traceWith(TAG_LOG, this::describeViewCreated);
        imageView = root.findViewById(R.id.openitem_image);
        GallavioSubsamplingScaleImageView.SingleTapListener activity = null;
        try {
            activity = (GallavioSubsamplingScaleImageView.SingleTapListener) getActivity();
        } catch (ClassCastException ex) {
            Logger.errorWith(TAG_LOG, SourceHolderFragment::describeCastError);
        }
        if(activity != null) {
            imageView.setSingleTapListener(activity);
        }

        if(savedInstanceState != null) {
            resource = savedInstanceState.get(RESOURCE);
        }

        Record current = MediaMetadataUtils.findItemByKey(getItemId(), getRefreshablePlugin().getTable());
        // The field read here was filled by the getRefreshablePlugin call on the line above.
        TableObserver observer = refreshablePlugin.getContentResolver();
        if(observer != null) {
            observer.onTupleChanged(current, refreshablePlugin.getTable());
        }

        imageView.setZoomable(isZoomable());

        progressBar = root.findViewById(R.id.openitem_progress);

        if (usesSystemUiVisibility()) {
            initNetworkProgress(root);
        }

        // Seeds uiVisible from the root's current flags, before any change callback arrives.
        uiVisible = (root.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

        // Starts the background load of the version recorded by setResource, then draws whatever
        // resource is already present.
        if(pendingResourceSource != null) {
            resourceLoadTask = new ResourceLoadTask(this, pendingResourceSource);
            resourceLoadTask.executeOnExecutor(taskExecutor);
        }
        showResourceImage();
    }

    /**
     * Performs the share item, which goes through onOptionsItemSelected and builds the submenu.
     */
    @Override
    public void openShareMenu() {
        Menu menu = this.optionsMenu;
        if (menu != null) {
            menu.performIdentifierAction(R.id.menuid_fragment_share, 0);
        }
    }

    /**
     * getLong returns 0 when ITEM_ID is absent.
     */
    protected Long getItemId() {
        return getArguments().getLong(ITEM_ID);
    }

    protected Label getLabel() {
        return getController().getLabels().getLabelById(getLabelId());
    }

    /**
     * Whether the item's image can be zoomed; set through SET_ZOOMABLE. Subclasses may refuse it.
     */
    protected boolean isZoomable() {
        return zoomable;
    }

    /**
     * 0 when the key is absent.
     */
    protected long getLabelId() {
        return getArguments().getLong(LABEL_ID, 0L);
    }

    /**
     * Overridable layout id.
     */
    protected int getLayoutResId() {
        return R.layout.view_page_open_item;
    }

    /**
     * The arguments pass through restoreState, so zoom and resource number come from them.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        restoreState(args);
    }

    /**
     * Acts only for items opened from a label, calling addItemToLabel with this item and the
     * current label.
     */
    public void setAsCoverOptionSelected() {
        if (itemBelongsToLabel()) {
            LabelActionController labelActionController =
                    new LabelActionController(
                            getController(),
                            getRefreshablePlugin(),
                            (BaseScreen) getContainerUiScreen()
                    );
            labelActionController.addItemToLabel(getItemId(), getLabel());
        }
    }

    /**
     * Records the supplier for onViewCreated. When the suggested version does not match the
     * current resource, it is drawn at once, while the supplier runs later.
     */
    public void setResource(VersionHolder version) {
        Logger.traceWith(TAG_LOG, () -> describeSetResource(version));
        pendingResourceSource = version.getSupplier();
        if (!version.matchesVersion(resource)) {
            setResourceInternal(version.getSuggestedVersion());
        } else {
            Logger.debugWith(TAG_LOG, SourceHolderFragment::describeSameResource);
        }
    }

    /**
     * Clears the flag only when the menu is a SubMenuBuilder whose menu from getParentMenu() starts with the share
     * item.
     */
    @Override
    public void setShareMenuClosedIfNeeded(Menu menu) {
        if (menu instanceof androidx.appcompat.view.menu.SubMenuBuilder) {
            androidx.appcompat.view.menu.SubMenuBuilder submenu = (androidx.appcompat.view.menu.SubMenuBuilder) menu;
            Menu parentMenu = submenu.getParentMenu();
            if (parentMenu.size() > 0 &&
                    R.id.menuid_fragment_share == parentMenu.getItem(0).getItemId()) {
                shareMenuOpened = false;
            }
        }
    }

    /**
     * Shows the action bar so the share view can be found, then anchors tooltip 4 above it with
     * the localized invite text and a 6000 ms value in its close policy. Nothing is shown if the
     * activity or the view is missing, or the fragment is not added.
     */
    @Override
    public void showFaceDetectedTooltip() {
        final AppCompatActivity containerActivity = getContainerActivity();
        if(containerActivity == null) {
            return;
        }

        ActionBar actionBar = containerActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        final View view = containerActivity.findViewById(
                R.id.menuid_fragment_share);
        if(view == null) {
            return;
        }
        if (isAdded()) {
            Tooltip.make(getContext(),
                            new Tooltip.Builder(4)
                                    .anchor(view, Tooltip.Gravity.TOP)
                                    .closePolicy(Tooltip.ClosePolicy.g, 6000L)
                                    .d(true)
                                    .text(Controller.getInstance()
                                            .getStorage().getString("faces_detected_invite_to_share"))
                                    .i(true)
                                    .j(false)
                                    .withStyleId(R.style.tool_tip_balloon_layout)
                    ).show();
        }
    }

    /**
     * Shows a toast with resId when the item is oversize, and returns the check so callers can
     * stop.
     */
    public boolean showSizeWarningIfNeeded(int resId) {
        boolean itemOverMaxSize = isItemOverMaxSize();
        if (itemOverMaxSize) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
        return itemOverMaxSize;
    }

    /**
     * Uses "-1" when there are no arguments.
     */
    @Override
    @NonNull
    public String toString() {
        return "sourceholderfragment: item id " +
                (getArguments() != null ? String.valueOf(getArguments().getLong(ITEM_ID)) : "-1");
    }

    protected String getPostToFamilyTitle() {
        Controller controller = Controller.getInstance();
        return controller.getStorage().getString("family_btnPostToFamilyHub");
    }

    /**
     * For example, common_share_to_tv "Share to ${TV_APP_NAME}" with tv_app_name "Living Room"
     * gives "Share to Living Room".
     */
    @NonNull
    protected String getShareToTvTitle() {
        final String shareToTV = "${TV_APP_NAME}";

        MessageResolver localization = Controller.getInstance().getStorage();

        final String localizedShareToTv = localization.getString("common_share_to_tv");

        return StringUtil.replaceAllOccurrences(
                localizedShareToTv,
                shareToTV,
                localization.getString("tv_app_name")
        );
    }

    /**
     * Needs a connection. It logs the save, wraps the single id, and lets the handler confirm and
     * download; task details are shown only for non-syncable sources.
     */
    protected void saveItemsWithCallbacks(Runnable onStartCallback,
            Runnable onSuccessCallback, boolean isSaveToDownloadFolder, boolean isShare) {
        if (isConnectedOrToast()) {
            logSaveToDevice();
            Vector<Long> items = new Vector<>(1);
            items.addElement(getItemId());
            SaveItemsHandler saveHandler = new SaveItemsHandler(getRefreshablePlugin(),
                    Controller.getInstance());
            boolean showTaskDetails = !getRefreshablePlugin().isSyncable();
            BaseScreen screen = (BaseScreen) getActivity();
            saveHandler.confirmAndDownload(items,
                    showTaskDetails,
                    screen,
                    onStartCallback,
                    onSuccessCallback,
                    isSaveToDownloadFolder,
                    isShare);
        }
    }

    /**
     * Loads the better resource off the main thread. It holds the fragment weakly so a destroyed
     * page can be collected, and skips UI work once the fragment is gone.
     */
    private static class ResourceLoadTask extends AsyncTask<Void, Void, Object> {

        private final WeakReference<SourceHolderFragment> fragmentRef;
        private final VersionHolder.ValueSupplier source;

        @Override
        protected Object doInBackground(Void... voids) {
            // May return null, in which case onPostExecute shows the fallback.
            return source.get();
        }

        /**
         * Clears the static flag, hides the progress bar and draws the result. A null result is
         * ignored by setResourceInternal, and showFallbackImage then draws the fallback only when
         * no resource exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if(fragmentRef.get() != null){
                SourceHolderFragment.setNeaterVersionDownloading(false);
                fragmentRef.get().setProgressVisible(false);
                fragmentRef.get().setResourceInternal(result);
                if(result == null) {
                    fragmentRef.get().showFallbackImage();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(fragmentRef.get() != null){
                SourceHolderFragment.setNeaterVersionDownloading(true);
                fragmentRef.get().setProgressVisible(true);
            }
        }

        private ResourceLoadTask(SourceHolderFragment fragment, VersionHolder.ValueSupplier source) {
            fragmentRef = new WeakReference<>(fragment);
            this.source = source;
        }
    }

    /**
     * Fires on the 11th click: clickCount++ compares the old values 0 through 10, so the 11th
     * click sees 10 and resets the count to 0. The next trigger needs another 11 clicks.
     */
    private static class TenClickListener implements View.OnClickListener {

        private interface Callback {
            void complete();
        }

        int clickCount = 0;
        Callback callback;

        TenClickListener(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            if (clickCount++ >= 10) {
                clickCount = 0;
                callback.complete();
            }
        }
    }
}
