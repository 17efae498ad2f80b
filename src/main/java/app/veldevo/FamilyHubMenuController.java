/*
 * Builds the family and share submenu and runs its actions for the pic of the day. The constructor
 * subscribes to the premium hook status, so updateFamilyMenu passes the latest status to
 * ShareMenuHelper. Each on…Requested handler proceeds only when the connection provider reports
 * pending actions. It then imports the pic silently and, on the main thread, hands the resulting
 * id to one action: family album share, send, copy, or secure link. All actions read from the sync
 * source with id 2048.
 */
package app.veldevo;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.ShareMenuHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.dal.PremiumFeatureHookStatus;
import com.gallavio.alvelin.FeatureUsageObserver;
import com.gallavio.util.RxUtils;

import app.display.BaseScreen;

import app.factory.ServiceProvider;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.Vector;

import app.mediametadata.MediaMetadataUtils;

import app.alvelin.AlveLinImportController;

import app.plugins.SyncSource;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.share.ShareBuilder;

public class FamilyHubMenuController {
    private final BaseScreen screen;
    private final MenuItem.OnMenuItemClickListener menuClickListener;
    private final Controller controller;
    private final AlveLinImportController mediaRepo;
    private final FamilyHubActionHandler hookHelper;
    /**
     * Stays FeatureNotSupported until the status stream first emits, so a menu built before that
     * uses this default.
     */
    private PremiumFeatureHookStatus featureStatus = PremiumFeatureHookStatus.FeatureNotSupported;

    public FamilyHubMenuController(
            BaseScreen screen,
            MenuItem.OnMenuItemClickListener menuClickListener,
            AlveLinImportController mediaRepo,
            Controller controller
    ) {
        this.screen = screen;
        this.menuClickListener = menuClickListener;
        this.controller = controller;
        this.mediaRepo = mediaRepo;
        this.hookHelper = new FamilyHubActionHandler(controller);
        // Keep the premium feature status current for building the share menu
        ServiceProvider.createCouponRepository()
                .observeHookStatus()
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setFeatureStatus, RxUtils.logError);
    }

    private SyncSource getSyncSource() {
        return controller.getTaskQueue().getSourceById(2048);
    }

    /**
     * Because of distinctUntilChanged upstream, this runs only when the status differs from the
     * last one emitted.
     */
    private void setFeatureStatus(PremiumFeatureHookStatus status) {
        this.featureStatus = status;
    }

    /**
     * shareItems receives a one-element Vector holding just this id.
     */
    private void addToFamilyAlbum(Long id) {
        Vector<Long> ids = new Vector<>();
        ids.add(id);
        hookHelper.shareItems(ids, getSyncSource(), screen);
    }

    /**
     * Records feature usage first. Unlike copyToFamilyHub, this passes a one-item list and the
     * screen's UI screen as context.
     */
    private void sendToFamilyHub(Long id) {
        FeatureUsageObserver.getInstance().emitFeature(3);
        ShareBuilder.create(screen.getUiScreen(), controller)
                .withItemsAndTarget(Collections.singletonList(id), getSyncSource())
                .subscribe();
    }

    /**
     * Casts the screen itself to Context, so the runtime screen object must be a Context.
     */
    private void copyToFamilyHub(Long id) {
        FeatureUsageObserver.getInstance().emitFeature(2);
        ShareBuilder.create((Context) screen, controller)
                .withItem(id, getSyncSource())
                .subscribe();
    }

    /**
     * When no guid is found, nothing opens. A non-numeric guid makes parseLong throw. The screen
     * opens with one remote id and edit mode off.
     */
    private void openSecureLink(Long id) {
        Bundle data = new Bundle();
        String guid = MediaMetadataUtils.getGuidById(id, getSyncSource().getTable());
        if (guid != null) {
            data.putLongArray("EXTRA_REMOTE_IDS", new long[]{Long.parseLong(guid)});
            data.putBoolean("EXTRA_EDIT_MODE", false);
            controller.getConnectionProvider().openScreen(Controller.ScreenID.MEDIA_ITEMS_SECURE_LINK_SCREEN, data);
        }
    }

    /**
     * The post-to-family entry is added only when FamilyHelper reports the family as locked.
     */
    private void addFamilyMenuItem(SubMenu subMenu) {
        if (FamilyHelper.getInstance().isFamilyLocked()) {
            subMenu.add(Menu.NONE, R.id.menuid_post_to_family, Menu.NONE, getFamilyMenuTitle());
        }
    }

    /**
     * Gives every submenu entry the same listener, including those ShareMenuHelper added, so this
     * must run after both additions.
     */
    private void attachMenuClickListeners(MenuItem item) {
        for (int i = 0; i < item.getSubMenu().size(); i++) {
            item.getSubMenu().getItem(i).setOnMenuItemClickListener(menuClickListener);
        }
    }

    /**
     * Protected, so a subclass may supply another title; the default comes from the storage key
     * family_btnPostToFamilyHub.
     */
    protected String getFamilyMenuTitle() {
        return Controller.getInstance().getStorage().getString("family_btnPostToFamilyHub");
    }

    /**
     * Clearing first makes repeated calls rebuild the submenu instead of appending duplicate
     * entries.
     */
    public void updateFamilyMenu(MenuItem item) {
        item.getSubMenu().clear();
        addFamilyMenuItem(item.getSubMenu());
        ShareMenuHelper.addShareItems(item, featureStatus, (Context) screen);
        attachMenuClickListeners(item);
    }

    /**
     * Without pending actions the request is ignored. Otherwise the imported id is shared to the
     * family album, and import errors are only logged.
     */
    public void onAddToFamilyRequested() {
        if (controller.getConnectionProvider().hasPendingActions()) {
            mediaRepo.importAlveLinSilently()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::addToFamilyAlbum, RxUtils.logError);
        }
    }

    /**
     * Same gate and import as onAddToFamilyRequested, ending in sendToFamilyHub.
     */
    public void onSendRequested() {
        if (controller.getConnectionProvider().hasPendingActions()) {
            mediaRepo.importAlveLinSilently()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::sendToFamilyHub, RxUtils.logError);
        }
    }

    /**
     * Same gate and import, ending in copyToFamilyHub.
     */
    public void onCopyRequested() {
        if (controller.getConnectionProvider().hasPendingActions()) {
            mediaRepo.importAlveLinSilently()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::copyToFamilyHub, RxUtils.logError);
        }
    }

    /**
     * Same gate and import; the secure link screen opens only if a guid exists for the id.
     */
    public void onOpenLinkRequested() {
        if (controller.getConnectionProvider().hasPendingActions()) {
            mediaRepo.importAlveLinSilently()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::openSecureLink, RxUtils.logError);
        }
    }
}
