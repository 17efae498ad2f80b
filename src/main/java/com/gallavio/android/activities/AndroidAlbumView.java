/*
 * Runs the album screen for one label. onCreate starts a MontagePlayerController, calls
 * reloadLabel and hooks the app bar offset listener. reloadLabel looks up the label and builds its
 * date range off the main thread, then fills the header texts and title on the main thread. The
 * app bar offset decides whether the toolbar and collapsing-toolbar titles carry the album name or
 * are blank. The controller's callbacks set a flag that onPrepareOptionsMenu reads, and show or
 * remove the montage tooltip anchored on the toolbar's action menu.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.Label;
import com.gallavio.android.JITTipsController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelReloadScreen;
import com.gallavio.client.controller.MontagePlayerController;
import com.gallavio.client.controller.MontageListener;
import com.gallavio.client.controller.ActivityEventHandler;
import com.gallavio.util.RxUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.display.LabelReloadable;

import app.collage.MontagePlayer;

import app.factory.ServiceProvider;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import it.sephiroth.android.library.tooltip.Tooltip;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Album screen: shows the label's name, date range and item summary in a collapsing header, fades
 * the title in as the app bar collapses, and shows the montage menu item and hint when
 * MontagePlayerController reports them.
 */
public class AndroidAlbumView extends AndroidEditableLabelView implements LabelReloadable, MontageListener {

    /**
     * Intent extra key; when true, onResume starts the montage once.
     */
    public static final String MONTAGE_AUTO_PLAY = "MONTAGE_AUTO_PLAY";

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBar;

    /**
     * Created and started in onCreate and released in onDestroy.
     */
    private MontagePlayerController presenter;

    /**
     * Last title state applied by applyTitleState; starts true, so only a change to hidden passes
     * the unforced check.
     */
    private boolean titleShown = true;
    /**
     * Written by loadLabel on an io thread and read on the main thread after the reload chain
     * moves there; null until the first load finishes, when the getters return empty strings.
     */
    protected Label currentLabel;
    /**
     * Holds the reload subscriptions so onDestroy can dispose them.
     */
    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();

    /**
     * Set by showMontageFeature and read only when the options menu is prepared.
     */
    private boolean montageFeatureEnabled = false;

    private final int montageTooltipId;

    public AndroidAlbumView() {
        montageTooltipId = 112;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.actalbumsourcefilteredview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer appLogger = AppInitializer.getInstance();

        toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.appbar);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        // The controller calls back into this activity through showMontageFeature and
        // showMontageHint.
        presenter = new MontagePlayerController(this,
                ServiceProvider.createPlanRepository(),
                appLogger.getSettings(),
                appLogger.getController().getImageCache());
        presenter.start();

        // Before Android 8.0, the album-name TextView gets uniform auto-size through
        // TextViewCompat, with minimum, maximum and step sizes taken in pixels from dimension
        // resources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById(R.id.cover_txt_album_name),
                    getResources().getDimensionPixelSize(R.dimen.album_title_auto_size_min),
                    getResources().getDimensionPixelSize(R.dimen.album_title_auto_size_max),
                    getResources().getDimensionPixelSize(R.dimen.album_title_auto_size_granularity),
                    TypedValue.COMPLEX_UNIT_PX
            );
        }
        reloadLabel();

        setupAppBarListener();
    }

    @Override
    protected LabelReloadScreen createController() {
        // The event handler comes from MontagePlayer for this activity's screen and is passed into
        // the LabelReloadScreen with the controller, source and label id.
        ActivityEventHandler eventHandler = MontagePlayer.forActivity(getUiScreen());
        return new LabelReloadScreen(controller, this, source, this.label, eventHandler);
    }

    @Override
    protected LabelReloadScreen getFilteredAdapter() {
        // Narrows the superclass result; anything other than a LabelReloadScreen there would throw
        // ClassCastException.
        return (LabelReloadScreen) super.getFilteredAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        // Runs after the subscriptions are disposed, so a reload still in flight cannot update the
        // views once the controller is released.
        presenter.release();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem playAlbumItem = menu.findItem(R.id.menu_label_play_montage);
        if (playAlbumItem != null) {
            // The item stays hidden until showMontageFeature(true) has set the flag.
            playAlbumItem.setVisible(montageFeatureEnabled);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // Needs both the extra and a true value; a missing extra is treated as false.
        if (intent != null && intent.hasExtra(MONTAGE_AUTO_PLAY) &&
                intent.getBooleanExtra(MONTAGE_AUTO_PLAY, false)) {
            playMontage();
            // Removing the extra after playing means later resumes of the same intent do not start
            // the montage again.
            intent.removeExtra(MONTAGE_AUTO_PLAY);
        }
    }

    private void buildLabelDateRange() {
        if (currentLabel == null) {
            return;
        }
        // Works on the label in place, using the activity's source; getDateText later reads the
        // result.
        currentLabel.buildDateRange(source);
    }

    private Completable buildDateRangeAsync() {
        return Completable.fromAction(this::buildLabelDateRange);
    }

    protected String getAlbumName() {
        String name = "";
        if (currentLabel != null) {
            name = currentLabel.getName();
        }
        return name;
    }

    private String getDateText() {
        if (currentLabel == null) {
            return "";
        }
        return currentLabel.getDateRepresentation();
    }

    private String getItemsSummary() {
        if (currentLabel == null) {
            return "";
        }
        // The item summary is built with the controller's storage as message source.
        return currentLabel.getLabelItemsAndState(Controller.getInstance().getStorage(), true);
    }

    @Override
    public void onSupportActionModeFinished(@NonNull androidx.appcompat.view.ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSupportActionModeStarted(@NonNull androidx.appcompat.view.ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // INVISIBLE rather than GONE keeps the toolbar's space while the action mode bar covers
        // it; onSupportActionModeFinished shows it again.
        toolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void reloadLabel() {
        // loadLabel and buildLabelDateRange run in order on an io thread; observeOn hands
        // completion to the main thread, so refreshHeaderAndTitle touches views there. Errors are
        // only logged and leave the header as it was.
        disposables.add(loadLabelAsync()
                .andThen(buildDateRangeAsync())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.fromAction(this::refreshHeaderAndTitle))
                .subscribe(RxUtils.emptyAction, RxUtils.logError));
    }

    private void refreshHeaderAndTitle() {
        updateHeaderTexts();
        // Forced, so the title is set from the freshly loaded label even when the shown/hidden
        // state has not changed.
        applyTitleState(titleShown, true);
    }

    private Completable loadLabelAsync() {
        return Completable.fromAction(this::loadLabel);
    }

    private void loadLabel() {
        currentLabel = Controller.getInstance().getLabels().getLabelById(this.label);
    }

    private void updateHeaderTexts() {
        TextView albumName = findViewById(R.id.cover_txt_album_name);
        albumName.setText(getAlbumName());

        TextView albumDate = findViewById(R.id.cover_txt_album_date);
        albumDate.setText(getDateText());

        TextView itemsShare = findViewById(R.id.cover_txt_items_share);
        itemsShare.setText(getItemsSummary());
    }

    private void setupAppBarListener() {
        appBar.addOnOffsetChangedListener(this::onAppBarOffsetChanged);
    }

    private void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Title switches on two toolbar heights before full collapse: with a total scroll range of
        // 600 px and a toolbar of 100 px, scrollRange is 400. Offsets run from 0 (expanded) to
        // negative values, so -450 shows the title and -300 hides it.
        int scrollRange = appBarLayout.getTotalScrollRange() - toolbar.getHeight() * 2;

        updateTitleState(verticalOffset <= -scrollRange);
    }

    private void updateTitleState(boolean isTitleVisible) {
        applyTitleState(isTitleVisible, false);
    }

    private void applyTitleState(boolean isTitleVisible, boolean force) {
        boolean shouldBeShown = isTitleVisible;

        // Unforced calls do nothing while the state is unchanged, so the views are not reset on
        // every offset event.
        if (force || shouldBeShown != titleShown) {
            if (shouldBeShown) {
                // Before showing the title, the filtered adapter's reloadLabel2 is called, then
                // both toolbars get the current album name.
                getFilteredAdapter().reloadLabel2();
                toolbar.setTitle(getAlbumName());
                collapsingToolbar.setTitle(getAlbumName());

            } else {
                toolbar.setTitle("");
                // The collapsing toolbar is given a single space while the plain toolbar gets an
                // empty string.
                collapsingToolbar.setTitle(" ");
            }
            titleShown = shouldBeShown;
        }
    }

    private void showMontageTooltip() {
        // Only direct children of the toolbar are searched; the first ActionMenuView of either the
        // platform or the AppCompat class is used, and with none found no tooltip is shown.
        View actionView = findActionMenuView(toolbar);

        if (actionView != null) {
            showTooltip(actionView);
        }
    }

    private View findActionMenuView(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);

            if (child instanceof ActionMenuView || child instanceof androidx.appcompat.widget.ActionMenuView) {
                return child;
            }
        }

        return null;
    }

    private void showTooltip(View view) {
        // Id 112 is the same id showMontageHint passes to Tooltip.remove, so a later call with
        // false removes this tooltip.
        Tooltip.Builder tooltipBuilder =
                JITTipsController.buildTooltip(view,
                        controller.getStorage().getString("try_montages_popup_message"), 112);

        Tooltip.make(this,
                tooltipBuilder.anchor(view, Tooltip.Gravity.BOTTOM)).show();
    }

    @Override
    public void showMontageFeature(boolean shouldAdd) {
        montageFeatureEnabled = shouldAdd;
    }

    @Override
    public void showMontageHint(boolean shouldShow) {
        final int tooltipId = 112;
        if (!shouldShow) {
            Tooltip.remove(this, tooltipId);
        } else {
            // Posted to the main looper, so the tooltip is built on a later pass of the main
            // thread even when the hint arrives from another thread.
            new Handler(Looper.getMainLooper())
                    .post(this::showMontageTooltip);
        }
    }
}
