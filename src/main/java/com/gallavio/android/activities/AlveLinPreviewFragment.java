/*
 * Shows one daily picture full screen and handles its menu actions. onViewCreated builds the
 * interactor and the discard, import, share and go-to-date controllers, wires the image view,
 * shows an indeterminate progress bar and starts loadPreview. loadPreview reads the stored item
 * and its cached bitmap, or falls back to a bitmap decoded from resources when nothing is stored.
 * It then clears the stored item and shows the bitmap on the main thread. Menu choices reach
 * onOptionsItemSelected, which FamilyHubMenuController also receives as its callback; discard and
 * go-to-date end by finishing the hosting activity. shareMenuOpened tracks the share submenu for
 * the hosting previewer.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.view.menu.SubMenuBuilder;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView.SingleTapListener;
import com.gallavio.client.controller.Controller;
import com.gallavio.alvelin.AlveLin;
import com.gallavio.ui.itempreviewer.BaseItemPreviewerActivity;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import app.display.BaseScreen;

import alvelin.interactor.AlveLinInteractor;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;

import analytics.AnalyticsManager;

import org.jetbrains.annotations.NotNull;

import app.veldevo.AlveLinDiscardController;
import app.veldevo.AlveLinGoToDateController;
import app.veldevo.FamilyHubMenuController;

import app.alvelin.AlveLinImportController;

import app.factory.ServiceProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class AlveLinPreviewFragment extends BasicFragment implements BaseItemPreviewerActivity.ShareMenuHost {

    public static final String TAG_FRAGMENT = "com.gallavio.android.activities.AlveLinPreviewFragment";
    private static final String TAG_LOG = "AlveLinPreviewFragment";
    /**
     * Set only by onCreateBottomOptionsMenu; until then openShareMenu and closeShareMenu do
     * nothing.
     */
    protected Menu bottomMenu;
    private AlveLinInteractor alveLinController;
    private GallavioSubsamplingScaleImageView imageView;
    private ProgressBar progressBar;
    private AlveLinImportController fileManager;
    /**
     * Becomes true when the share item is chosen and false on any later item selection, or when
     * setShareMenuClosedIfNeeded sees the share submenu close; the host reads it through
     * isShareMenuOpened.
     */
    private boolean shareMenuOpened;
    private AlveLinDiscardController discardController;
    private FamilyHubMenuController shareController;
    private AlveLinGoToDateController goToDateController;

    public static AlveLinPreviewFragment getNewInstance() {
        return new AlveLinPreviewFragment();
    }

    protected int getLayoutId2() {
        return R.layout.view_page_open_item;
    }

    /**
     * Controls the zoom of the {@link GallavioSubsamplingScaleImageView}.
     * Returns {@code true} by default (zooming enabled), but can be overridden
     * to disable zooming.
     *
     * @return {@code true} if the image should be able to be zoomed.
     */
    public boolean getIsZoomable() {
        return true;
    }

    @Override
    public void openShareMenu() {
        // Performs the share item by id with no flags, as if the user had tapped it in the bottom
        // menu.
        if (bottomMenu != null) {
            bottomMenu
                    .performIdentifierAction(R.id.menuid_pic_of_the_day_share, 0);
        }
    }

    @Override
    public void closeShareMenu() {
        if (bottomMenu != null) {
            bottomMenu.close();
        }
    }

    @Override
    public boolean isShareMenuOpened() {
        return shareMenuOpened;
    }

    @Override
    public void setShareMenuClosedIfNeeded(Menu menu) {
        // Only a submenu has a parent to inspect; the flag clears when the parent's first item is
        // menuid_pic_of_the_day_share. An empty parent or any other first item leaves the flag
        // unchanged.
        if (menu instanceof SubMenuBuilder) {
            Menu subMenu = ((SubMenuBuilder) menu).getParentMenu();
            if (subMenu.size() > 0) {
                MenuItem item = subMenu.getItem(0);
                if (R.id.menuid_pic_of_the_day_share == item.getItemId()) {
                    shareMenuOpened = false;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu, so the top preview menu
        // would not be inflated.
        setHasOptionsMenu(true);
    }

    public void onCreateBottomOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bottom_pic_of_the_day_preview, menu);
        // Kept so that openShareMenu and closeShareMenu can act on this menu later.
        bottomMenu = menu;
    }

    @Override
    public void onCreateOptionsMenu(@NotNull Menu menu, @NotNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_pic_of_the_day_preview, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId2(), container, false);
    }

    @Override
    public void onDestroyView() {
        Logger.traceWith(TAG_LOG, this::getDestroyViewLogMessage);

        super.onDestroyView();

        // Clearing the listener drops the image view's reference to the hosting activity once the
        // view is gone.
        if (imageView != null) {
            imageView.setSingleTapListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset on every selection; only the share parent below sets it back to true, so choosing
        // a share target or any other action counts as the submenu closing.
        shareMenuOpened = false;
        switch (item.getItemId()) {
            case R.id.menuid_get_link: {
                // The four share targets log the same analytics event and differ only in the
                // FamilyHubMenuController method they call.
                AnalyticsManager.monitor.trackEvent(Event.PIC_OF_THE_DAY_SHARE);
                shareController.onCopyRequested();
                return true;
            }
            case R.id.menuid_share_with_permissions: {
                AnalyticsManager.monitor.trackEvent(Event.PIC_OF_THE_DAY_SHARE);
                shareController.onOpenLinkRequested();
                return true;
            }
            case R.id.menuid_share_via: {
                AnalyticsManager.monitor.trackEvent(Event.PIC_OF_THE_DAY_SHARE);
                shareController.onSendRequested();
                return true;
            }
            case R.id.menuid_post_to_family: {
                AnalyticsManager.monitor.trackEvent(Event.PIC_OF_THE_DAY_SHARE);
                shareController.onAddToFamilyRequested();
                return true;
            }
            case R.id.menuid_pic_of_the_day_share: {
                // Refreshes the family entry of the share submenu before it opens, then marks the
                // submenu open.
                shareController.updateFamilyMenu(item);
                shareMenuOpened = true;
                return true;
            }
            case R.id.menuid_pic_of_the_day_import: {
                AnalyticsManager.monitor.trackEvent(Event.PIC_OF_THE_DAY_SAVE_TO_GALLERY);
                // Success emissions are ignored and errors are only logged.
                fileManager.importAlveLinWithMessages().subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
                return true;
            }
            case R.id.menuid_pic_of_the_day_go_to_date: {
                // goToDate receives the chosen timestamp and a cancel calls onGoToDateCancelled;
                // both finish the activity with RESULT_OK.
                goToDateController.goToDate(this::goToDate, this::onGoToDateCancelled);
                return true;
            }
            case R.id.menuid_pic_of_the_day_discard: {
                AnalyticsManager.monitor.trackEvent(Event.PIC_OF_THE_DAY_DISCARD);
                // The screen finishes only through the confirmation callback.
                discardController.confirmDiscard(this::finishScreen);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onViewCreated(@NotNull View view, Bundle savedInstanceState) {
        Logger.traceWith(TAG_LOG, this::getViewCreatedLogMessage);

        // The interactor must exist before loadPreview runs at the end of this method.
        alveLinController = ServiceProvider.createPhotoMetadataLoader();

        Controller controller = Controller.getInstance();
        BaseScreen screen = (BaseScreen) getContainerUiScreen();

        discardController = ServiceProvider.createBackupSink(screen);

        // Created before the share controller, which is built with it.
        fileManager = ServiceProvider.createAlveLinScheduler(getContext());
        shareController = new FamilyHubMenuController(
                screen, this::onOptionsItemSelected, fileManager, controller
        );
        goToDateController = ServiceProvider.createUploadQueue();

        imageView = view.findViewById(R.id.openitem_image);

        SingleTapListener listener = null;
        // If the host activity does not implement SingleTapListener, the cast failure is only
        // logged and the image gets no tap handler; a null activity casts to null and is skipped
        // as well.
        try {
            listener = (SingleTapListener) getActivity();
        } catch (ClassCastException cce) {
            Logger.errorWith(TAG_LOG, AlveLinPreviewFragment::getCastErrorMessage);
        }
        if (listener != null) {
            imageView.setSingleTapListener(listener);
        }
        imageView.setZoomable(getIsZoomable());

        progressBar = view.findViewById(R.id.openitem_progress);
        // Stays visible and indeterminate until showBitmap or onLoadError hides it.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        loadPreview();
    }

    /**
     * Loads the pic of the day and then its bitmap.
     */
    private Maybe<Bitmap> loadDayBitmap() {
        // If getAlveLin completes empty or fails, flatMap never runs and that empty or error
        // result passes straight to loadPreview.
        return alveLinController.getAlveLin()
                .flatMap(this::getDayCompletable);
    }

    /**
     * The emitted item only signals that one exists; the bitmap itself is read back through
     * getCachedBitmap.
     */
    private MaybeSource getDayCompletable(AlveLin day) throws Throwable {
        return alveLinController.getCachedBitmap();
    }

    private void saveBitmapToGallery(Bitmap bitmap) throws Throwable {
        // Calls clearStoredAlveLin on the interactor once a bitmap has been produced; the
        // subscription joins the fragment's disposables and any error is only logged.
        getDisposable().add(
                alveLinController.clearStoredAlveLin()
                        .subscribe(RxUtils.emptyAction, RxUtils.logError)
        );
    }

    private void showBitmap(Bitmap bitmap) throws Throwable {
        // Runs on the main thread because of observeOn in loadPreview; the bar is hidden and
        // stopped before the image is set.
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);

        imageView.setImage(ImageSource.bitmap(bitmap));
    }

    private static String getErrorMessage() {
        return "Error loading the pic of the day preview";
    }

    private void onLoadError(Throwable e) throws Throwable {
        // Same progress cleanup as showBitmap, but the image view stays empty and only a log entry
        // records the failure.
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);

        Logger.errorWith(TAG_LOG, AlveLinPreviewFragment::getErrorMessage);
    }

    private String getDestroyViewLogMessage() {
        return "onDestroyView() " + this;
    }

    private void finishScreen() {
        getActivity().finish();
    }

    private void goToDate(Long timestamp) {
        // The container screen must be an Activity for these casts; the chosen timestamp travels
        // in the main screen's intent.
        Intent intent = AndroidMainScreen
                .getIntentBuilder()
                .setDate(timestamp)
                .build((Activity) getContainerUiScreen());
        ServiceProvider.createActivityTracker().start((Activity) getContainerUiScreen(), intent);
        Activity activity = (Activity) getContainerUiScreen();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    private void onGoToDateCancelled(Object ignored) {
        Activity activity = (Activity) getContainerUiScreen();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    private static String getCastErrorMessage() {
        return "unable to cast activity to singletaplistener";
    }

    private String getViewCreatedLogMessage() {
        return "onViewCreated() " + this;
    }

    private void loadPreview() {
        // The Maybe.just argument is evaluated when the chain is built, so the resource bitmap is
        // decoded on every call, even when a stored bitmap exists. observeOn comes before
        // doOnSuccess, so both the clear request and showBitmap run on the main thread.
        // doOnSuccess runs before subscribe, so the stored item is cleared before the bitmap is
        // shown. Errors from loading or from doOnSuccess reach onLoadError.
        getDisposable().add(
                loadDayBitmap()
                        .switchIfEmpty(Maybe.just(BitmapFactory.decodeResource(getResources(),
                                2131231686)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSuccess(this::saveBitmapToGallery)
                        .subscribe(this::showBitmap, this::onLoadError)
        );
    }
}
