/*
 * Binds highlight cards in a RecyclerView. onCreateViewHolder builds each card from
 * lay_highlights_card and puts a media-type preview view into the cover container.
 * onBindViewHolder reads the label at the cursor position and fills the title, the popup menu, the
 * "new" badge and the thumbnail load. Each holder owns a CompositeDisposable in the disposables
 * map, which is disposed and replaced on every rebind so work started for a previous label cannot
 * touch a recycled card. The coupon repository's status stream keeps featureStatus current on the
 * main thread, and the share item reads it whenever a menu is bound.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FlashbackLabelController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailView.ItemToken;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.dal.PremiumFeatureHookStatus;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import app.display.BaseScreen;
import app.factory.ServiceProvider;
import app.gallery.AlbumViewHolder;
import app.gallery.AlbumsAdapter;
import app.gallery.CompositeAdapter;
import app.gallery.ItemViewHolder;
import app.gallery.LabelsAdapter;
import app.localization.MessageResolver;
import app.android.CursorUtils;
import analytics.AnalyticsManager;
import media.plugin.MediaTypePluginManager;
import premium.PremiumTitleFormatter;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class HighlightsAdapter extends AlbumsAdapter {

    /**
     * Maps the key "highlight_view" to 89, the same value getItemViewType returns for every
     * position; getViewTypeKey hands this map to CompositeAdapter.
     */
    private static final Map<String, Integer> viewTypes2 = new HashMap<>();

    static {
        viewTypes2.put("highlight_view", 89);
    }

    private final NewHighlightsRepository imageSource;
    /**
     * Entries are created only in onBindViewHolder, so bindMenu falls back to the adapter-wide
     * subscriptions set for a holder that has no entry yet.
     */
    private final Map<AlbumViewHolder, CompositeDisposable> disposables = new HashMap<>();
    /**
     * The share-with-options item stays hidden until the repository emits a different status.
     */
    private PremiumFeatureHookStatus featureStatus = PremiumFeatureHookStatus.FeatureNotSupported;

    public HighlightsAdapter(
            BaseScreen screen,
            FlashbackLabelController controller,
            BaseSource src,
            NewHighlightsRepository imageSource) {
        // The backup-options check here is read once at construction; bindMenu and
        // onBindViewHolder check it again on each bind.
        super(screen, controller, src, true, ServiceProvider.createBackupOptions().isSatisfied());
        this.imageSource = imageSource;

        // distinctUntilChanged drops repeated statuses, and observeOn delivers the value on the
        // main thread, where bindMenu reads featureStatus. A new status only affects menus bound
        // afterwards; cards already on screen keep their share item as it is until they are
        // rebound.
        ServiceProvider.createCouponRepository()
                .observeHookStatus()
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        status -> onFeatureStatusChanged(status),
                        RxUtils.logError
                );
    }

    @NonNull
    private AlbumViewHolder createHolder(ThumbnailView thumbnail, View v) {
        AlbumViewHolder holder = new AlbumViewHolder(v);
        holder.label = v.findViewById(R.id.highlights_card_title);
        holder.thumbnail = thumbnail;
        holder.menu = v.findViewById(R.id.highlights_menu);
        holder.dateText = v.findViewById(R.id.highlights_card_date);
        holder.itemCountText = v.findViewById(R.id.highlights_card_count);
        holder.thumbnailContainer = v.findViewById(R.id.highlights_badge_new);
        v.setTag(holder);
        return holder;
    }

    /**
     * Declared to throw Throwable so it fits the Rx consumer signature used in the constructor.
     */
    private void onFeatureStatusChanged(PremiumFeatureHookStatus status) throws Throwable {
        featureStatus = status;
    }

    private void onItemClick(Label label, View v) {
        getController().openLabel(label);
    }

    /**
     * Serves as the takeUntil predicate in bindMenu. When montageItem is null, the subscription
     * ends at its first value. The emitted visibility is not consulted.
     */
    private static boolean isNullItem(MenuItem  menuItem, Boolean visibility) throws Throwable {
        return menuItem == null;
    }

    private static String visibilityErrorMessage() {
        return "error changing visibility of montage feature";
    }

    private static void logVisibilityError(Throwable e) throws Throwable {
        Logger.errorWithCause("HighlightsRVAdapter", HighlightsAdapter::visibilityErrorMessage, e);
    }

    /**
     * Hides the item whenever the server reports no support for secure links. Otherwise
     * featureStatus decides: FeatureActive shows it, FeatureActivatableByPromotedPlan shows it
     * with a premium-formatted title, and FeatureNotSupported or Disabled hide it. Any other enum
     * value leaves the item as inflated.
     */
    private void updateShareItem(MenuItem item) {
        boolean isSecureLinkSupported;
        try {
            isSecureLinkSupported = ServiceProvider.getServerCapabilities()
                    .isSupported(ServerCaps.Feature.SECURE_LINKS_FOR_ITEMS_AND_LABELS);
        } catch (UnknownSapiVersionException e) {
            // An unknown server API version is treated the same as no support.
            isSecureLinkSupported = false;
        }

        if (!isSecureLinkSupported) {
            item.setVisible(false);
        } else {
            switch (featureStatus) {
                case FeatureActive:
                    item.setVisible(true);
                    break;
                case FeatureActivatableByPromotedPlan:
                    item.setTitle(PremiumTitleFormatter.format(
                            Controller.getInstance().getStorage().getString("common_share_link_securily"),
                            host.getUiScreen()));
                    item.setVisible(true);
                    break;
                case FeatureNotSupported:
                case Disabled:
                    item.setVisible(false);
                    break;
            }
        }
    }

    @Override
    protected void bindMenu(final Label label, final ItemViewHolder holder,
                            boolean isFromFeed, boolean backupCanBeEnabled) {
        // The menu is cleared and reinflated on every bind, so the items and callback always
        // belong to the label now shown.
        ActionMenuView actionMenuView = holder.menu;
        Menu menu = actionMenuView.getMenu();
        menu.clear();

        new SupportMenuInflater(getContext()).inflate(R.menu.menu_highlights_cardview, menu);
        MenuBuilder menuBuilder = actionMenuView.peekMenu();
        // Without a MenuBuilder there are no items to configure, so the montage, share and
        // callback setup is skipped.
        if (menuBuilder == null) {
            return;
        }

        // Follows the montage availability for as long as the menu item exists
        final MenuItem montageItem = menuBuilder.findItem(R.id.menuid_highlights_play_montage);
        // Added to the per-holder set when there is one, so the next rebind of this card
        // disposes it.
        Disposable montageSubscription =
                visibilitySubject.takeUntil(
                        (Boolean ignored) -> isNullItem(montageItem, ignored)
                ).subscribe(
                        montageItem::setVisible,
                        (Throwable e) -> logVisibilityError(e)
                );
        CompositeDisposable holderSet = disposables.get(holder);
        if (holderSet != null) {
            holderSet.add(montageSubscription);
        } else {
            // This adapter-wide set is not disposed by rebinds, so such a subscription outlives
            // the card's current label.
            subscriptions.add(montageSubscription);
        }

        MenuItem shareToTvItem = menuBuilder.findItem(R.id.menuid_highlights_share_to_tv);
        if (shareToTvItem != null) {
            final MessageResolver storage = Controller.getInstance().getStorage();
            CharSequence shareToTvTitle = shareToTvItem.getTitle();
            // The title inflated from the menu resource has every ${TV_APP_NAME} replaced with the
            // localized tv_app_name string. The cast requires the title to be a plain String.
            shareToTvTitle = StringUtil.replaceAllOccurrences(
                    (String) shareToTvTitle, "${TV_APP_NAME}", storage.getString("tv_app_name"));
            shareToTvItem.setTitle(shareToTvTitle);

            // The item is visible only when backup options are satisfied at the moment of binding.
            boolean enabled = ServiceProvider.createBackupOptions().isSatisfied();
            shareToTvItem.setVisible(enabled);
        }

        MenuItem shareWithOptionsItem =
                menuBuilder.findItem(R.id.menuid_highlights_share_with_options);
        if (shareWithOptionsItem != null) {
            updateShareItem(shareWithOptionsItem);
        }

        // Every handled id returns true, even when the pending-actions check skips the action; an
        // unknown id returns false.
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menuid_highlights_add_to_album:
                        // Here and in the cases below, the controller action runs only when
                        // hasPendingActions returns true. Analytics events are tracked before that
                        // check, so they are recorded even when the action is skipped.
                        if (Controller.getInstance().getConnectionProvider().hasPendingActions()) {
                            getController().selectLabel(label);
                        }
                        return true;

                    case R.id.menuid_highlights_discard:
                        FlashbackLabelController.confirmDiscardHighlights(label, host);
                        return true;

                    case R.id.menuid_highlights_play_montage:
                        AnalyticsManager.monitor.track(Event.MOVIE_PLAY_FROM_COVER_HIGHLIGHT);
                        if (Controller.getInstance().getConnectionProvider().hasPendingActions()) {
                            getController().playMontage(label, false);
                        }
                        return true;

                    case R.id.menuid_highlights_share:
                        AnalyticsManager.monitor.track(Event.SHARE_FROM_COVER_HIGHLIGHT);
                        if (Controller.getInstance().getConnectionProvider().hasPendingActions()) {
                            getController().openLabelInContext(label, (Context) host);
                        }
                        return true;

                    case R.id.menuid_highlights_share_with_options:
                        AnalyticsManager.monitor.track(Event.SHARE_FROM_COVER_HIGHLIGHT);
                        if (Controller.getInstance().getConnectionProvider().hasPendingActions()) {
                            getController().handleLabelDefault(label);
                        }
                        return true;

                    case R.id.menuid_highlights_share_to_tv:
                        AnalyticsManager.monitor.track(Event.SHARE_TO_TV_STARTED);
                        if (Controller.getInstance().getConnectionProvider().hasPendingActions()) {
                            getController().handleLabelAction(label,
                                    ServiceProvider.createShareToTvScreen((Context) host));
                        }
                        return true;

                    default:
                        return false;
                }
            }

            @Override
            public void onMenuModeChange(@NonNull MenuBuilder menu) {}
        });
    }

    @Override
    @NonNull
    protected LabelsAdapter<ItemViewHolder>.LabelThumbnailTask createBinding(ItemViewHolder holder, Label label,
                                                                              ItemToken status, int position) {
        // The returned task is scheduled by onBindViewHolder through scheduleLoad and carries the
        // thumbnail's item state token for this label.
        return new PreviewLabelTask(holder.thumbnail, label, status, position);
    }


    @Override
    protected void attachClickListener(View v, final Label label) {
        v.setOnClickListener((View v1) -> onItemClick(label, v1));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only AlbumViewHolder instances.
        AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        // Disposing the old set cancels the highlight lookup and the montage subscription left
        // over from the label this recycled holder showed before.
        CompositeDisposable current = disposables.get(viewHolder);
        if (current != null) {
            current.dispose();
        }
        current = new CompositeDisposable();
        disposables.put(viewHolder, current);

        // The adapter position is used directly as the cursor row.
        cursor.moveToPosition(position);
        final Label label = CursorUtils.getLabel(cursor);
        viewHolder.itemId = label.getId();

        // Labels whose origin is "flashback" get an empty title instead of their name.
        if ("flashback".equals(label.getOrigin())) {
            viewHolder.label.setText("");
        } else {
            viewHolder.label.setText(label.getName());
        }

        // bindMenu runs after the new set is stored in the map, so its montage subscription lands
        // in this holder's set and is disposed on the next rebind.
        bindMenu(label, viewHolder, false, ServiceProvider.createBackupOptions().isSatisfied());
        // The badge result arrives asynchronously and is applied on the main thread. If the holder
        // is rebound first, the dispose above drops the stale result.
        current.add(
                imageSource.isHighlightedAsync(label).observeOn(AndroidSchedulers.mainThread()).subscribe(visible -> {
                    viewHolder.setThumbnailVisible(visible);
                }, RxUtils.logError));

        LabelsAdapter<ItemViewHolder>.LabelThumbnailTask binding = createBinding(viewHolder,
                label,
                viewHolder.thumbnail.getItemState(label.getId()),
                position);
        scheduleLoad(binding);

        attachClickListener(viewHolder.itemView, label);
        loadAlbumDetails(viewHolder, label);
    }

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every card gets its own preview ThumbnailView from the media type plugin selected by
        // source.getLabel2().
        ThumbnailView thumbnail = MediaTypePluginManager.createStreamProvider(host)
                .forMediaType(source.getLabel2()).getPreviewView();
        Context context = parent.getContext();
        View thumbnailView = (View) thumbnail.getThumbnailView();
        View view = LayoutInflater.from(context).inflate(R.layout.lay_highlights_card, parent,
                false);

        // The cast requires highlights_card_cover to be a LinearLayout. Any children it has from
        // the layout are removed, and a match_parent FrameLayout wrapping the thumbnail view takes
        // their place.
        ViewGroup imageContainer = (LinearLayout) view.findViewById(R.id.highlights_card_cover);
        imageContainer.removeAllViews();

        FrameLayout imageFrameLayout = new FrameLayout(getContext());
        imageFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageFrameLayout.addView(thumbnailView);

        imageContainer.addView(imageFrameLayout);

        return createHolder(thumbnail, view);
    }

    @Override
    public int getItemViewType(int position) {
        // This adapter has a single view type, matching the value in viewTypes2.
        return 89;
    }

    public FlashbackLabelController getController() {
        // The cast throws ClassCastException if settings holds a controller other than
        // FlashbackLabelController.
        return (FlashbackLabelController) settings;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The map entries are kept. A later onBindViewHolder disposes a holder's old set again
        // before replacing it, and a repeated dispose has no further effect.
        for (Disposable disposable : disposables.values()) {
            RxUtils.disposeAndNull(disposable);
        }
    }

    @Override
    public CompositeAdapter.ViewTypeKey getViewTypeKey() {
        return new CompositeAdapter.ViewTypeKey(viewTypes2);
    }
}
