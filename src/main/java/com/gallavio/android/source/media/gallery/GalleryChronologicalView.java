/*
 * Drives the gallery timeline screen and its floating action button, whose bottom sheet offers
 * upload, camera capture, photo scanning, and collage and montage entries. Two Rx streams keep
 * collageHookStatus and montageHookStatus current on the main thread. Those statuses, the item
 * count and the ServiceProvider feature switches decide which rows show and whether a tap opens
 * the sheet or the backup launcher. Camera and scan actions check camera permission first, and the
 * permission result resumes them by request code. Collage and montage rows start a multiselect
 * action mode whose Next item ends the mode once a controller condition returns true.
 */
package com.gallavio.android.source.media.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.AndroidChronologicalSourceView;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.controller.ManualBackupLauncher;
import com.gallavio.android.controller.TakePhotoHelper;
import com.gallavio.android.controller.ToolbarScrollHandler;
import com.gallavio.android.fragments.FabScrollListener;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.dal.PremiumFeatureHookStatus;
import com.gallavio.montage.PhotoScannerOptions;
import com.gallavio.util.AppLogger;
import com.gallavio.util.NonFatalError;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import analytics.AnalyticsManager;

import app.family.SessionMonitor;

import app.display.BaseScreen;

import fab.FabAttachable;

import app.factory.ServiceProvider;

import java.util.Optional;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.collage.PhotoScanContract;
import app.collage.PhotoScanResult;
import app.collage.PhotoScanner;

import app.tooltip.TooltipsFacade;

import uk.co.markormesher.android_fab.FloatingActionButton;

public class GalleryChronologicalView extends AndroidChronologicalSourceView implements SessionMonitor, FabAttachable {
    /**
     * Created once in setupFabMenu and then reused, so attaching the button again only re-attaches
     * this helper to the current recycler view.
     */
    private FabScrollListener fabMenuHelper;
    /**
     * Both statuses start as FeatureNotSupported until the streams in onViewCreated deliver a
     * value. With that value the collage and montage rows stay hidden, and shouldShowFab depends
     * on canTakePhoto alone.
     */
    private PremiumFeatureHookStatus collageHookStatus = PremiumFeatureHookStatus.FeatureNotSupported;
    private PremiumFeatureHookStatus montageHookStatus = PremiumFeatureHookStatus.FeatureNotSupported;
    /**
     * Empty until attachToFloatingActionButton runs. While it is empty, onBackPressed goes
     * straight to the superclass, multiselect analytics are skipped, and collage discovery records
     * an error instead of starting.
     */
    private Optional<FloatingActionButton> fabOptional = Optional.empty();
    /**
     * Set in onViewCreated. Until then, both the camera launch and the camera result handling do
     * nothing.
     */
    private Optional<TakePhotoHelper> takePhotoHelperOptional = Optional.empty();
    /**
     * Registered as a field initializer because AndroidX activity-result launchers must be
     * registered before the fragment is created. The camera's success flag is delivered to
     * onTakePhotoResult.
     */
    ActivityResultLauncher<Uri> takePhotoLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            this::onTakePhotoResult
    );
    /**
     * Scan requests go through PhotoScanContract, and the result is handed to onScanResult.
     */
    private final ActivityResultLauncher<PhotoScannerOptions> scanLauncher =
            registerForActivityResult(new PhotoScanContract(), this::onScanResult);

    private void setCollageHookStatus(PremiumFeatureHookStatus hookStatus)
            throws Throwable {
        collageHookStatus = hookStatus;
    }

    private void setMontageHookStatus(PremiumFeatureHookStatus hookStatus) throws Throwable {
        montageHookStatus = hookStatus;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // startWithItem gives the view a defined status at once, and distinctUntilChanged drops
        // repeated values. observeOn runs the setter on the main thread, where showFabBottomSheet
        // and shouldShowFab read the field, and subscribeOn moves the upstream work to the io
        // scheduler.
        ServiceProvider.createPlanRepository().montagesFeatureStatus().
                startWithItem(PremiumFeatureHookStatus.FeatureNotSupported).
                distinctUntilChanged().
                observeOn(AndroidSchedulers.mainThread()).
                subscribeOn(Schedulers.io()).
                subscribe(this::setMontageHookStatus, RxUtils.logError);
        // The same pipeline for the collage status, which the collage rows of the bottom sheet
        // read.
        ServiceProvider.createLocalMediaRepository().getCollageFeatureHookStatus().
                startWithItem(PremiumFeatureHookStatus.FeatureNotSupported).
                distinctUntilChanged().
                observeOn(AndroidSchedulers.mainThread()).
                subscribeOn(Schedulers.io()).
                subscribe(this::setCollageHookStatus, RxUtils.logError);
        // Built here because it takes the refreshable plugin and the container activity.
        takePhotoHelperOptional = Optional.of(new TakePhotoHelper(getRefreshablePlugin(), getContainerActivity()));
    }

    private void onFabClicked(FloatingActionButton fab, View clickedView) {
        // The sheet opens when taking photos is enabled, or when the collection has items and
        // collage or montage is active or activatable. In every other case the tap goes straight
        // to the backup launcher.
        if (shouldShowFab()) {
            showFabBottomSheet(fab);
        } else {
            showPremiumPlanDialog();
        }
    }

    @Override
    protected int getRefreshablePluginId() {
        return 2048;
    }

    @Override
    public void attachToFloatingActionButton(@NonNull FloatingActionButton fab) {
        this.fabOptional = Optional.of(fab);
        // Posted to the button's queue, so setup runs after this call returns rather than inside
        // it.
        fab.post(() -> setupFab(fab));
        // The collage notification opens the gallery on its collage discovery, once.
        Intent opened = getContainerActivity() != null ? getContainerActivity().getIntent() : null;
        // The extra is removed before the discovery is posted, so attaching the button again to
        // the same intent does not repeat it. Because posts run in order, discovery starts only
        // after setupFab has run.
        if (opened != null && opened.getBooleanExtra("EXTRA_SHOW_GALLERY_WITH_COLLAGE_JITT", false)) {
            opened.removeExtra("EXTRA_SHOW_GALLERY_WITH_COLLAGE_JITT");
            fab.post(this::showCollageDiscovery);
        }
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // Every filter argument and the default case resolve to Mosaic.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("EXTRA_FILTER_BY_LABEL")) {
                return ThumbnailsGridView.LayoutType.Mosaic;
            } else if (args.containsKey("EXTRA_FILTER_BY_SERVICE")) {
                return ThumbnailsGridView.LayoutType.Mosaic;
            } else if (args.containsKey("EXTRA_FILTER_BY_MEDIA_TYPE")) {
                return ThumbnailsGridView.LayoutType.Mosaic;
            }
        }

        return ThumbnailsGridView.LayoutType.Mosaic;
    }

    @Override
    protected void hideViewOrderMenuItem() {
        // The view-order item is shown outside selection mode. Inside selection mode it is shown
        // only when the controller reports the default label, so selection mode on any other label
        // hides it.
        if (!getController().isSelectionMode() || getController().isDefaultLabel()) {
            viewOrderMenuItem.setVisible(true);
        } else {
            viewOrderMenuItem.setVisible(false);
        }
    }

    private void setupFab(FloatingActionButton fab) {
        fab.show();
        // Clicks go through onFabClicked, so the choice between sheet and backup uses the statuses
        // current at tap time, not the ones at setup.
        fab.setOnClickListener(view -> onFabClicked(fab, view));
        setupFabMenu(fab);
    }

    private void setupFabMenu(FloatingActionButton fab) {
        // With no recycler view the scroll listener is not attached. The helper is given
        // hasActionMode as a callback.
        if (recyclerView != null) {
            if (fabMenuHelper == null) {
                fabMenuHelper = new FabScrollListener(fab, this::hasActionMode);
            }
            fabMenuHelper.attach(recyclerView);
        }
    }

    private boolean hasActionMode() {
        return getActionMode() != null;
    }

    @Override
    public boolean onBackPressed() {
        // An open speed-dial menu takes the back press by closing itself; otherwise the superclass
        // decides.
        if (fabOptional.isPresent() && fabOptional.get().isSpeedDialMenuOpen()) {
            fabOptional.get().closeSpeedDialMenu();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Takes a picture using device's Camera app. As soon as Camera has finished, this method
     * will be triggered back by Android in {@link GalleryChronologicalView#onTakePhotoResult(Boolean)}
     */
    private void launchCameraCapture() {
        if (takePhotoHelperOptional.isPresent()) {
            // getTargetUri supplies the file the camera app writes into. onTakePhotoResult then
            // imports that file or deletes it through the same helper.
            takePhotoLauncher.launch(takePhotoHelperOptional.get().getTargetUri(this.requireContext()));
        }
    }

    private void onTakePhotoResult(Boolean cameraSuccess) {
        if (takePhotoHelperOptional.isPresent()) {
            // On cancel or failure the pending target file is deleted, not imported.
            if (cameraSuccess) {
                takePhotoHelperOptional.get().importPhoto();
            } else {
                takePhotoHelperOptional.get().deletePendingFile();
            }
        }
    }

    /**
     * Similar to {@link #launchCameraCapture()}, but for photo scanning. Upon completion,
     * returns execution to {@link #onScanResult(PhotoScanResult)}.
     */
    private void launchScanner() {
        // Shows a chooser of scan types and is given scanLauncher to start the scan, whose result
        // comes back to onScanResult.
        PhotoScanner.showScanTypeChooser(
            ServiceProvider.getNetworkStack(),
            (BaseScreen)getContainerUiScreen(),
            scanLauncher
        );
    }

    private void onScanResult(PhotoScanResult result) {
        PhotoScanner.handleResult(result, getContainerActivity());
    }

    private void showFabBottomSheet(@NonNull FloatingActionButton fab) {
        // The sheet is rebuilt on every tap, so row visibility reflects canTakePhoto,
        // canScanPhotos and the current hook statuses each time it opens.
        BottomSheetDialog menu = new BottomSheetDialog(
                requireContext(),
                R.style.ThemeOverlay_Gallavio_FabBottomSheetDialog
        );
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View layout = inflater.inflate(R.layout.lay_bottom_sheet_gallery, null);

        RelativeLayout uploadLayout = layout.findViewById(R.id.menu_upload_layout);
        // Each row is looked up by id and skipped when it is absent from the inflated layout.
        if (uploadLayout != null) {
            // Upload opens the backup launcher, the same path taken when tapping the button while
            // shouldShowFab is false.
            uploadLayout.setOnClickListener((View view) -> onUploadClicked(menu, view));
        }

        RelativeLayout takePhotoLayout = layout.findViewById(R.id.menu_take_photo_layout);
        if (takePhotoLayout != null) {
            takePhotoLayout.setVisibility(canTakePhoto()
                    ? View.VISIBLE : View.GONE);
            takePhotoLayout.setOnClickListener((View view) -> onTakePhotoClicked(menu, view));
        }

        RelativeLayout photoScanLayout = layout.findViewById(R.id.menu_photo_scan_layout);
        if (photoScanLayout != null) {
            photoScanLayout.setVisibility(canScanPhotos() ? View.VISIBLE : View.GONE);
            photoScanLayout.setOnClickListener((View view) -> onPhotoScanClicked(menu, view));
        }

        // With an empty collection the four collage and montage rows are left alone. They keep the
        // visibility the layout gives them and get no click handlers.
        if (!isCollectionEmpty()) {
            RelativeLayout collageLayout = layout.findViewById(R.id.menu_collage_layout);
            if (collageLayout != null) {
                // For each feature, the feature row shows only for FeatureActive and the hook row
                // only for FeatureActivatableByPromotedPlan. Any other status, including
                // FeatureNotSupported, hides both rows.
                collageLayout.setVisibility(collageHookStatus == PremiumFeatureHookStatus.FeatureActive
                        ? View.VISIBLE : View.GONE);
                collageLayout.setOnClickListener(
                        (View view) -> onCollageMenuClicked(fab, menu, view)
                );
            }

            RelativeLayout collageHookLayout = layout.findViewById(R.id.menu_collage_hook_layout);
            if (collageHookLayout != null) {
                collageHookLayout.setVisibility(
                        collageHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan
                                ? View.VISIBLE : View.GONE
                );
                collageHookLayout.setOnClickListener(
                        (View view) -> onCollageHookClicked(menu, view)
                );
            }

            RelativeLayout montageLayout = layout.findViewById(R.id.menu_montage_layout);
            if (montageLayout != null) {
                montageLayout.setVisibility(montageHookStatus == PremiumFeatureHookStatus.FeatureActive
                        ? View.VISIBLE : View.GONE);
                montageLayout.setOnClickListener((View view) -> onMontageMenuClicked(fab, menu, view));
            }

            RelativeLayout montageHookLayout = layout.findViewById(R.id.menu_montage_hook_layout);
            if (montageHookLayout != null) {
                montageHookLayout.setVisibility(montageHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan
                        ? View.VISIBLE : View.GONE);
                montageHookLayout.setOnClickListener((View view) -> onMontageHookClicked(menu, view));
            }
        }

        menu.setContentView(layout);
        // Forces the sheet fully expanded, so every visible row shows without dragging.
        menu.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        menu.show();
    }

    private void onUploadClicked(BottomSheetDialog menu, View view) {
        showPremiumPlanDialog();
        menu.dismiss();
    }

    private void onTakePhotoClicked(BottomSheetDialog menu, View view) {
        requestCameraAndTakePhoto();
        menu.dismiss();
    }

    private void requestCameraAndTakePhoto() {
        // The event is tracked before the permission check, so it also counts taps that lead to a
        // permission prompt.
        AnalyticsManager.monitor.track(Event.MENU_ITEM_TAKE_PHOTO_PLUS);
        if (Permissions.PermissionChecker.create(getContext()).hasCameraAccess()) {
            launchCameraCapture();
        } else {
            // Request code 1 marks a camera capture. onRequestPermissionsResult matches this code
            // to launch the capture once access is granted.
            requestPermissions(
                    new String[] { Manifest.permission.CAMERA },
                    1);
        }
    }

    private void onPhotoScanClicked(BottomSheetDialog menu, View view) {
        requestCameraForScan();
        menu.dismiss();
    }

    private void requestCameraForScan() {
        if (Permissions.PermissionChecker.create(getContext()).hasCameraAccess()) {
            launchScanner();
        } else {
            // Request code 2 marks a scan. onRequestPermissionsResult matches it to run
            // launchScanner after the grant.
            requestPermissions(
                    new String[] { Manifest.permission.CAMERA },
                    2);
        }
    }

    private void onCollageHookClicked(BottomSheetDialog menu, View view) {
        AnalyticsManager.monitor.track(Event.COLLAGE_HOOK);
        // Both hook rows open the same upgrade screen and differ only in the analytics event they
        // track.
        openPremiumUpgradeScreen();
        menu.dismiss();
    }

    private void onMontageHookClicked(BottomSheetDialog menu, View view) {
        AnalyticsManager.monitor.track(Event.MOVIE_HOOK_FROM_MENU_ITEM);
        openPremiumUpgradeScreen();
        menu.dismiss();
    }

    private void onCollageMenuClicked(FloatingActionButton fab, BottomSheetDialog menu, View view) {
        AnalyticsManager.monitor.track(Event.MENU_ITEM_GALLERY_CREATE_COLLAGE_PLUS);

        // canShowCollage serves as the Next condition, so the mode ends only when that call
        // returns true.
        startMultiselectMode(
                fab,
                this::canShowCollage,
                messageResolver.getString("collage_picker_hint_message"));
        menu.dismiss();
    }

    private boolean canShowCollage() {
        AndroidFullSourceViewController sourceController = getSourceController();
        // This boolean decides whether tapping Next finishes multiselect.
        return sourceController.playCollage();
    }

    private void onMontageMenuClicked(FloatingActionButton fab, BottomSheetDialog menu, View view) {
        AnalyticsManager.monitor.track(Event.MENU_ITEM_GALLERY_CREATE_MOVIE_PLUS);
        startMultiselectMode(
                fab,
                this::isMontageEnabled,
                messageResolver.getString("montage_picker_hint_message"));
        menu.dismiss();
    }

    private boolean isMontageEnabled() {
        return getSourceController().playMontage();
    }

    private boolean shouldShowFab() {
        // Example: with photos disabled, an empty collection gives false even when collage and
        // montage are active. A single item with the collage hook activatable gives true.
        return canTakePhoto()
                || (!isCollectionEmpty()
                && (montageHookStatus == PremiumFeatureHookStatus.FeatureActive
                || montageHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan
                || collageHookStatus == PremiumFeatureHookStatus.FeatureActive
                || collageHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan));
    }

    private boolean isCollectionEmpty() {
        return getSourceController().getItemCount() == 0;
    }

    private boolean canTakePhoto() {
        return ServiceProvider.createTakePhotoCustomization().isTakePhotoEnabled();
    }

    private boolean canScanPhotos() {
        return ServiceProvider.createPhotoScannerFeature().isPhotoScannerEnabled();
    }

    private void showPremiumPlanDialog() {
        ManualBackupLauncher launcher = new ManualBackupLauncher();
        launcher.startBackupFromFragment(getRefreshablePlugin(), this);
    }

    private void openPremiumUpgradeScreen() {
        // Navigation is done by screen id through the global Controller's connection provider.
        Controller.getInstance().getConnectionProvider().goToScreen(Controller.ScreenID.PREMIUM_FEATURE_HOOK_UPGRADE_SCREEN_ID);
    }

    /**
     * Used by MultiselectActionModeCallback to end or clear the enclosing view's action mode.
     */
    static void finishMultiselect(GalleryChronologicalView _this) {
        _this.finishActionMode();
    }

    static void setActionModeOf(GalleryChronologicalView _this, ActionMode mode) {
        _this.setActionMode(mode);
    }

    private static void onMultiselectMenuAction(int menuId, FloatingActionButton fab) {
        // Only the montage and collage overflow ids are tracked; any other menu id does nothing
        // here.
        if (menuId == R.id.menuid_multiselect_playmontage) {
            AnalyticsManager.monitor.track(Event.MENU_ITEM_GALLERY_CREATE_MOVIE_OVERFLOW);
        } else if (menuId == R.id.menuid_multiselect_viewcollage) {
            AnalyticsManager.monitor.track(Event.MENU_ITEM_GALLERY_CREATE_COLLAGE_OVERFLOW);
        }
    }

    @Override
    public void onMultiselectItemSelected(int menuId) {
        super.onMultiselectItemSelected(menuId);
        // These analytics run only after a button has been attached.
        fabOptional.ifPresent(fab -> onMultiselectMenuAction(menuId, fab));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Camera access is checked again instead of reading grantResults. A denied request, or any
        // other request code, launches nothing.
        if (requestCode == 1
                && Permissions.PermissionChecker.create(getContext()).hasCameraAccess()) {
            launchCameraCapture();
        } else if (requestCode == 2
                && Permissions.PermissionChecker.create(getContext()).hasCameraAccess()) {
            launchScanner();
        }
    }

    /**
     * Callback for collage and montage selection. Creating the mode sets the multiselect flag,
     * shows the hint and hides the button; destroying it clears the selection, hides the hint and
     * shows the button again.
     */
    private class MultiselectActionModeCallback extends ToolbarScrollHandler {
        @NonNull
        final FloatingActionButton fab;
        @NonNull
        final ActionCondition condition;
        /**
         * Hint text; a blank value shows no hint.
         */
        final String label;

        public MultiselectActionModeCallback(@NonNull FloatingActionButton fab, @NonNull ActionCondition condition, @NonNull Activity ownerActivity, String label) {
            super(ownerActivity);
            this.fab = fab;
            this.condition = condition;
            this.label = label;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            // Make sure that the adapter is not in multiselection mode.
            GalleryChronologicalView.this.getController().setMultiSelectFlag(false);
            GalleryChronologicalView.this.getController().clearSelectionAndRefresh();
            GalleryChronologicalView.this.getController().hideHintOnUiThread();
            // Clears the stored mode, so hasActionMode and finishActionMode see no active mode
            // afterwards.
            GalleryChronologicalView.setActionModeOf(GalleryChronologicalView.this, null);
            fab.show();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_gallery_fab_multiselect, menu);
            GalleryChronologicalView.this.getController().setMultiSelectFlag(true);
            if (StringUtil.isNotBlank(label)) {
                GalleryChronologicalView.this.getController().showHintOnUiThread(label);
            }
            // Hidden while selecting; onDestroyActionMode shows it again.
            fab.hide(true);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Next closes the mode only when the condition passes. Otherwise the click is reported
            // as unhandled and selection continues.
            if (item.getItemId() == R.id.menuid_fab_multiselect_next &&
                    condition.run()) {
                GalleryChronologicalView.finishMultiselect(GalleryChronologicalView.this);
                return true;
            }
            return false;
        }
    }

    private AndroidFullSourceViewController getSourceController() {
        // Every item-count, collage, montage and action-mode call goes through this cast, so the
        // base controller must be an AndroidFullSourceViewController or a ClassCastException is
        // thrown.
        return (AndroidFullSourceViewController) getController();
    }

    private void startMultiselectMode(FloatingActionButton fab, ActionCondition condition, String label) {
        // Any existing mode is finished first, so at most one multiselect mode is live at a time.
        finishActionMode();
        // The mode returned by startSupportActionMode is stored on the controller, and
        // getActionMode reads it back from there.
        setActionMode(getContainerActivity()
                .startSupportActionMode(new MultiselectActionModeCallback(fab, condition, getContainerActivity(), label)));
        getController().updateActionBar();
    }

    private void finishActionMode() {
        // finish() triggers the callback's onDestroyActionMode. Setting null afterwards leaves the
        // controller with no mode either way.
        if (getActionMode() != null) {
            getActionMode().finish();
            setActionMode(null);
        }
    }

    private ActionMode getActionMode() {
        AndroidFullSourceViewController sourceController = getSourceController();
        return sourceController.getActionMode();
    }

    private void setActionMode(ActionMode mode) {
        getSourceController().setActionMode(mode);
    }

    /**
     * Go-ahead check run when Next is tapped during multiselect.
     */
    private interface ActionCondition {
        boolean run();
    }

    @Override
    public void reportSessionToMonitor() {
        AnalyticsManager.monitor.track(Event.SCREEN_GALLERY_VIEW);
    }

    private static String nextButtonMissingMessage() {
        return "NextButton or context null";
    }

    private static String fabNotPresentMessage() {
        return "Fab not present";
    }

    /**
     * Reached from attachToFloatingActionButton when the launch intent carries the collage extra.
     * It opens collage selection and points a tooltip at the Next item. Without an attached button
     * it records a non-fatal error and logs it instead.
     */
    public void showCollageDiscovery() {
        if (fabOptional.isPresent()) {
            FloatingActionButton fab = fabOptional.get();
            startMultiselectMode(
                    fab,
                    this::canShowCollageHook,
                    messageResolver.getString("collage_picker_hint_message"));
            // Hidden again right after the mode starts, matching what onCreateActionMode does.
            fab.hide(true);
            showCollageDiscoveryHint();
        } else {
            NonFatalError.create(
                    "GalleryChronologicalView",
                    "Collage discovery"
            ).recordException(new Exception(fabNotPresentMessage()));
            AppLogger.errorWith("GalleryChronologicalView", GalleryChronologicalView::fabNotPresentMessage);
        }
    }

    private boolean canShowCollageHook() {
        AndroidFullSourceViewController sourceController = getSourceController();
        return sourceController.playCollage();
    }

    private void showCollageDiscoveryHint() {
        // If no view with the Next item's id is found, or the fragment has no context, the tooltip
        // is skipped and an error is recorded and logged.
        View nextButton = getContainerActivity().findViewById(R.id.menuid_fab_multiselect_next);
        Context ctx = getContext();
        if (nextButton != null && ctx != null) {
            TooltipsFacade.collageTooltip(ctx, this).show(nextButton);
            AnalyticsManager.monitor.track(Event.COLLAGE_JITT_SHOW);
        } else {
            NonFatalError.create(
                    "GalleryChronologicalView",
                    "Collage discovery"
            ).recordException(new Exception(nextButtonMissingMessage()));
            AppLogger.errorWith("GalleryChronologicalView", GalleryChronologicalView::nextButtonMissingMessage);
        }
    }
}
