/*
 * Shows at most one picture card inside a composite list. loadPictures subscribes to the picture
 * source, keeps a picture only if it is not discarded, pairs it with the cached bitmap, stores the
 * result in picList and then runs the caller's callback. getItemCount reads picList, so the list
 * holds one card or none. Binding draws the thumbnail, sets the click action and inflates one of
 * two menus, depending on whether the picture is local. Each bound holder owns a
 * CompositeDisposable that is disposed when the holder is rebound and when the adapter is
 * detached.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.alvelin.AlveLin;
import com.gallavio.util.RxUtils;

import app.display.BaseScreen;
import app.dialog.PlatformLocator;
import app.factory.ServiceProvider;
import app.alvelin.AlveLinImportController;
import app.veldevo.FamilyHubMenuController;
import app.veldevo.AlveLinDiscardController;
import app.veldevo.AlveLinGoToDateController;
import app.share.ShareBuilder;
import analytics.AnalyticsManager;
import media.plugin.MediaTypePluginManager;
import alvelin.interactor.AlveLinInteractor;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import org.jetbrains.annotations.NotNull;

import java.util.Optional;

public class AlveLinAdapter extends CompositeAdapter.TypedAdapter<AlveLinAdapter.CardViewHolder> {

    /**
     * Key under which the view type value is published in getViewTypeKey; the value stored for it
     * must match what getItemViewType returns.
     */
    private static final String IS_ALVELIN = "alveLin_viewType";
    private final Map<String, Integer> resourceMap = new HashMap<>();
    /**
     * One subscription bag per holder, so a recycled holder can drop the badge subscription of its
     * earlier binding before it is bound again.
     */
    private final Map<CardViewHolder, CompositeDisposable> compositeDisposableMap;
    @NotNull
    private Optional<PicWithBitmap> picList;
    private final BaseScreen uiScreen;
    private final AlveLinInteractor pictureService;
    private final LocalMenuHandler localMenu;
    private final RemoteMenuHandler remoteMenu;
    private final AlveLinDiscardController actions;
    private final AlveLinGoToDateController gallery;
    private final AlveLinImportController menuHelper;
    private final FamilyHubMenuController menuController;

    /**
     * Immutable pair of the picture and its already loaded bitmap, so bindCard can draw the card
     * without any further lookup.
     */
    private static class PicWithBitmap {

        private final AlveLin alveLin;
        private final Bitmap bitmap;

        public PicWithBitmap(AlveLin alveLin, Bitmap bitmap) {
            this.alveLin = alveLin;
            this.bitmap = bitmap;
        }

        static Bitmap getBitmap(PicWithBitmap pic) {
            return pic.bitmap;
        }

        static AlveLin getAlveLin(PicWithBitmap pic) {
            return pic.alveLin;
        }
    }

    /**
     * Themed context for menu inflation; the screen is cast to Context, so the BaseScreen passed
     * in must be a Context at runtime.
     */
    private Context createMenuContext() {
        return new ContextThemeWrapper((Context)this.uiScreen, R.style.common_dropdown_menu_white);
    }

    /**
     * Click action for local pictures: switches to the preview screen without asking for a result.
     */
    private static void openPotdPreview() {
        Controller.getInstance().getConnectionProvider().goToScreen(Controller.ScreenID.POTD_PREVIEW_SCREEN_ID);
    }

    /**
     * Click action for remote pictures: starts the preview screen for a result, with this screen
     * as the receiver.
     */
    private void openPreviewScreen() {
        Controller.getInstance().getConnectionProvider().startScreenWithResult(Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID, null, 134, this.uiScreen);
    }

    /**
     * A local picture gets a null item token and the local menu; a remote one gets a token built
     * from its provider's GUID and the remote menu. The badge subscription goes into the holder's
     * bag, so the next rebind or a detach cancels it.
     */
    private void bindCard(CardViewHolder holder, CompositeDisposable disposables, PicWithBitmap pic) {
        if (PicWithBitmap.getAlveLin(pic).isLocal()) {
            holder.getThumbnailView().setThumbnail(PicWithBitmap.getBitmap(pic), false, null);
            CardViewHolder.getThumbnail(holder).setOnClickListener(AlveLinAdapter::openPotdPreview);
            this.localMenu.inflateMenu(holder.getMenuView());
        } else {
            ThumbnailView.ItemToken item = new ThumbnailView.ItemToken(PicWithBitmap.getAlveLin(pic).getProvider().getGuid());
            holder.getThumbnailView().setThumbnail(PicWithBitmap.getBitmap(pic), false, item);
            holder.getThumbnailView().setOnClickListener(this::openPreviewScreen);
            this.remoteMenu.inflateMenu(holder.getMenuView());
        }

        // Shows the "new" badge while the stored picture is still unseen
        disposables.add(this.pictureService.getStoredAlveLin()
                                          .map(AlveLin::isNew).toObservable()
                                          .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                          .subscribe(holder::setNewBadgeVisible, RxUtils.logError));
    }

    /**
     * Declared throws Throwable to fit the RxJava 3 functional interfaces; used as the filter that
     * drops discarded pictures.
     */
    private static boolean isNotDiscarded(AlveLin picture) throws Throwable {
        return !picture.getDiscarded();
    }

    private static PicWithBitmap wrapBitmap(AlveLin picture, Bitmap bitmap) throws Throwable {
        return new PicWithBitmap(picture, bitmap);
    }

    /**
     * Pairs the picture with the cached bitmap; the bitmap source is turned into a Single, so
     * flatMapSingle emits one pair for each picture that passes the filter.
     */
    private Single<PicWithBitmap> loadBitmap(AlveLin picture) throws Throwable {
        return this.pictureService.getCachedBitmap().toSingle().map(bitmap -> wrapBitmap(picture, bitmap));
    }

    /**
     * The result is stored before the callback runs, so anything the callback does already sees
     * the new picList and item count.
     */
    private void setPicList(Runnable runnable, Optional<PicWithBitmap> result) throws Throwable {
        this.picList = result;
        runnable.run();
    }

    /**
     * The screen is cast to Activity for the import controller and to Context for the menus, so it
     * must be both.
     */
    public AlveLinAdapter(BaseScreen screen) {
        this.compositeDisposableMap = new HashMap<>();
        Controller con = Controller.getInstance();

        this.picList = Optional.empty();
        // Registers the only view type; getItemViewType returns the same value.
        this.resourceMap.put(IS_ALVELIN, 72);
        this.uiScreen = screen;

        this.pictureService = ServiceProvider.createPhotoMetadataLoader();
        this.localMenu = new LocalMenuHandler();
        this.remoteMenu = new RemoteMenuHandler();
        this.actions = ServiceProvider.createBackupSink(screen);
        this.gallery = ServiceProvider.createUploadQueue();
        this.menuHelper = ServiceProvider.createAlveLinScheduler((Activity) screen);

        Objects.requireNonNull(this.remoteMenu);

        // A bound method reference captures remoteMenu at this point, so remoteMenu must already
        // be assigned above; the family menu controller then sends its item clicks to the remote
        // handler.
        MenuItem.OnMenuItemClickListener listener = this.remoteMenu::onMenuItemSelected;

        this.menuController = new FamilyHubMenuController(screen, listener, this.menuHelper, con);

    }

    @Override
    public final int getItemViewType(int i) {
        // Every position has the same type, because the adapter shows at most one card.
        return 72;
    }

    @Override
    @NotNull
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The thumbnail view comes from the picture media type plugin, not from the inflated
        // layout; the layout's cover container is emptied and the thumbnail is placed inside it in
        // a match-parent FrameLayout.
        ThumbnailView view = MediaTypePluginManager.createStreamProvider(this.uiScreen).forMediaType("picture").getGridView();
        Context context = viewGroup.getContext();
        View inflated = (View) view.getThumbnailView();
        LayoutInflater inflater = LayoutInflater.from(context);
        View returned = inflater.inflate(R.layout.layout_pic_of_the_day_card, viewGroup, false);
        LinearLayout linearLayout = returned.findViewById(R.id.pic_of_the_day_cover);
        linearLayout.removeAllViews();
        FrameLayout frameLayout = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        frameLayout.setLayoutParams(params);
        frameLayout.addView(inflated);
        linearLayout.addView(frameLayout);
        ActionMenuView actionMenuView = returned.findViewById(R.id.pic_of_the_day_menu);
        FrameLayout frameLayout2 = returned.findViewById(R.id.pic_of_the_day_badge_new);
        // The thumbnail view is cast to ThumbnailBitmapView, so the plugin's grid view must be of
        // that type.
        return new CardViewHolder(returned,
                                   (ThumbnailBitmapView)view,
                                   actionMenuView,
                                   (View)frameLayout2);
    }

    @Override
    public void onBindViewHolder(@NotNull CardViewHolder holder, int position) {
        // Disposing the earlier bag first stops a badge update started by a previous binding from
        // reaching this holder after it is rebound.
        CompositeDisposable disposed = this.compositeDisposableMap.get(holder);

        if (disposed != null) {
            disposed.dispose();
        }

        CompositeDisposable compositeDisposable = new CompositeDisposable();
        this.compositeDisposableMap.put(holder, compositeDisposable);
        Optional<PicWithBitmap> current = this.picList;
        // With no picture loaded, the holder keeps only its new, empty subscription bag.
        current.ifPresent(pic -> this.bindCard(holder, compositeDisposable, pic));
    }

    @Override
    public int getItemCount() {
        // One card when a picture is loaded, zero otherwise.
        return this.picList.isPresent() ? 1 : 0;
    }

    // Starts with an empty value, then delivers the non-discarded picture with its bitmap
    public void loadPictures(Runnable runnable) {
        // Example: if the only picture is discarded, the filter drops it, so only the initial
        // empty value arrives, picList stays empty and the count is zero. A kept picture produces
        // a second emission, so picList holds it and the count becomes one. Work runs on the io
        // scheduler and results are observed on the main thread, so setPicList and the callback
        // run there.
        this.pictureService.getAlveLin().filter(AlveLinAdapter::isNotDiscarded).flatMapSingle(this::loadBitmap)
                            .toObservable()
                            .map(Optional::of)
                            .startWithItem(Optional.empty())
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> setPicList(runnable, result));
    }

    @Override
    public CompositeAdapter.ViewTypeKey getViewTypeKey() {
        // Built from resourceMap, so the key carries the same type value that getItemViewType
        // returns.
        return new CompositeAdapter.ViewTypeKey(this.resourceMap);
    }

    @Override
    public void onDetachedFromRecyclerView(@NotNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Disposes every holder's bag so that no badge update reaches the card views after the
        // adapter leaves the RecyclerView.
        for (Disposable disposable : this.compositeDisposableMap.values()) {
            RxUtils.dispose(disposable);
        }
    }

    /**
     * Holds the card's thumbnail, action menu and new badge views, which onCreateViewHolder looks
     * up once.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {
        private final ThumbnailBitmapView thumbnail;
        private final ActionMenuView menuView;
        private final View newBadge;

        CardViewHolder(View itemView, ThumbnailBitmapView thumb, ActionMenuView menu, View badge) {
            super(itemView);
            thumbnail = thumb;
            menuView = menu;
            newBadge = badge;
        }

        static ThumbnailBitmapView getThumbnail(CardViewHolder holder) {
            return holder.thumbnail;
        }

        ThumbnailBitmapView getThumbnailView() {
            return thumbnail;
        }

        ActionMenuView getMenuView() {
            return menuView;
        }

        /**
         * Uses GONE rather than INVISIBLE, so a hidden badge takes up no layout space.
         */
        void setNewBadgeVisible(boolean visible) {
            newBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Menu wiring shared by the two card menus: each subclass supplies the menu resource and
     * handles the chosen item.
     */
    private abstract class CardMenuBinder {


        protected abstract int getMenuResId();

        protected abstract boolean onMenuItemSelected(MenuItem item);

        private void clearMenu(ActionMenuView menuView) {
            Menu menu = menuView.getMenu();
            menu.clear();
        }

        /**
         * Clearing first keeps items from piling up when the same menu view is bound again. If the
         * view has no MenuBuilder yet, the items are still inflated but no callback is attached,
         * so clicks are not routed through this binder.
         */
        public void inflateMenu(ActionMenuView menuView) {
            this.clearMenu(menuView);
            Menu menu = menuView.getMenu();
            SupportMenuInflater inflater = new SupportMenuInflater(createMenuContext());
            int res = this.getMenuResId();
            inflater.inflate(res, menu);
            MenuBuilder m = menuView.peekMenu();

            if (m == null) return;

            // Mode changes are ignored; item clicks go to the subclass handler, whose return value
            // reports whether the click was handled.
            m.setCallback(new MenuBuilder.Callback() {

                @Override
                public void onMenuModeChange(@NotNull MenuBuilder menu) {

                }

                @Override
                public boolean onMenuItemSelected(@NotNull MenuBuilder mb, @NotNull MenuItem item) {
                    return CardMenuBinder.this.onMenuItemSelected(item);
                }
            });
        }
    }

    /**
     * Menu for pictures that are not local, with share, discard, go-to-date and import entries.
     */
    private class RemoteMenuHandler extends CardMenuBinder {
        @Override
        protected int getMenuResId() {
            return R.menu.menu_pic_of_the_day_cardview;
        }

        /**
         * Opens the main screen at the given date through the activity tracker; used as the
         * success callback of goToDate.
         */
        private void openDate(Long date) {
            Intent intent = AndroidMainScreen.getIntentBuilder().setDate(date).build(AlveLinAdapter.this.uiScreen.getUiScreen());
            ServiceProvider.createActivityTracker().start(AlveLinAdapter.this.uiScreen.getUiScreen(),intent);
        }

        /**
         * Failure callback of goToDate; the throwable is ignored and the same still-loading
         * message is shown every time.
         */
        private void showLoadingError(Object throwable) {
            Toast.makeText(AlveLinAdapter.this.uiScreen.getUiScreen(), R.string.error_still_loading_gallery, Toast.LENGTH_LONG).show();
        }

        @Override
        protected boolean onMenuItemSelected(MenuItem item) {
            // The four share entries each record the same share event and then call a different
            // menuController method. Unknown ids return false so other handlers can take the item.
            switch (item.getItemId()) {
                case R.id.menuid_get_link: {
                    AnalyticsManager.monitor.track(Event.PIC_OF_THE_DAY_SHARE);
                    menuController.onSendRequested();
                    return true;
                }
                case R.id.menuid_share_via: {
                    AnalyticsManager.monitor.track(Event.PIC_OF_THE_DAY_SHARE);
                    menuController.onCopyRequested();
                    return true;
                }
                case R.id.menuid_share_with_permissions: {
                    AnalyticsManager.monitor.track(Event.PIC_OF_THE_DAY_SHARE);
                    menuController.onOpenLinkRequested();
                    return true;
                }
                case R.id.menuid_post_to_family: {
                    AnalyticsManager.monitor.track(Event.PIC_OF_THE_DAY_SHARE);
                    menuController.onAddToFamilyRequested();
                    return true;
                }
                case R.id.menuid_pic_of_the_day_discard: {
                    AnalyticsManager.monitor.track(Event.PIC_OF_THE_DAY_DISCARD);
                    actions.onDiscardRequested();
                    return true;
                }
                case R.id.menuid_pic_of_the_day_go_to_date: {
                    gallery.goToDate(this::openDate, this::showLoadingError);
                    return true;
                }
                // This entry only updates the family menu for the item and records no event.
                case R.id.menuid_pic_of_the_day_share: {
                    menuController.updateFamilyMenu(item);
                    return true;
                }
                case R.id.menuid_pic_of_the_day_import: {
                    AnalyticsManager.monitor.track(Event.PIC_OF_THE_DAY_SAVE_TO_GALLERY);
                    // The import result is ignored; errors are only logged.
                    menuHelper.importAlveLinWithMessages().subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
                    return true;
                }
                default: {
                    return false;
                }
            }
        }
    }

    /**
     * Menu for local pictures; sharing uses a URI from the picture service instead of the family
     * menu controller.
     */
    private class LocalMenuHandler extends CardMenuBinder {

        @Override
        protected int getMenuResId() {
            return R.menu.menu_local_pic_of_the_day_cardview;
        }

        private void openDate(Long date) {
            Intent intent = AndroidMainScreen.getIntentBuilder().setDate(date).build(AlveLinAdapter.this.uiScreen.getUiScreen());
            ServiceProvider.createActivityTracker().start(AlveLinAdapter.this.uiScreen.getUiScreen(),intent);
        }

        private void showLoadingError(Object throwable) {
            Toast.makeText(AlveLinAdapter.this.uiScreen.getUiScreen(), R.string.error_still_loading_gallery, Toast.LENGTH_LONG).show();
        }

        @Override
        protected boolean onMenuItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.menuid_pic_of_the_day_discard: {
                    AnalyticsManager.monitor.track(Event.PIC_OF_THE_DAY_DISCARD);
                    actions.onDiscardRequested();
                    return true;
                }
                case R.id.menuid_pic_of_the_day_go_to_date: {
                    gallery.goToDate(this::openDate, this::showLoadingError);
                    return true;
                }
                case R.id.menuid_pic_of_the_day_share: {
                    AnalyticsManager.monitor.track(Event.PIC_OF_THE_DAY_SHARE);
                    // The URI is resolved with the platform formatter and handed to shareImage;
                    // errors are logged.
                    pictureService.retrieveUri(PlatformLocator.getFormatter()).subscribe(this::shareImage, RxUtils.logError);
                    return true;
                }
                case R.id.menuid_pic_of_the_day_import: {
                    // Unlike the remote menu, importing here records no analytics event.
                    menuHelper.importAlveLinWithMessages().subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
                    return true;
                }
                default: {
                    break;
                }
            }
            // Reached for any id not matched above, which leaves the item unhandled.
            return false;
        }

        /**
         * Builds a share for the URI on the current screen and subscribes without any handlers for
         * its result.
         */
        private void shareImage(Uri uri) throws Throwable {
            ShareBuilder.create(AlveLinAdapter.this.uiScreen.getUiScreen(), Controller.getInstance()).withUri(uri).subscribe();
        }
    }
}
