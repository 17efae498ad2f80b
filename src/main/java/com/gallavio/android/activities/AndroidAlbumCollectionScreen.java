/*
 * Extends the label collection screen for an album, adding a collapsing app bar header with the
 * album name and item count, and a montage menu item. onCreate finds the header views, starts a
 * LabelsUpdateController presenter and a MontagePlayerController, binds the header from the label
 * looked up by id, and listens to app bar offsets so the title shows in the toolbar only once the
 * header has collapsed. showMontageFeature sets a flag that onPrepareOptionsMenu reads to show or
 * hide the montage item. showMontageHint shows or removes a tooltip anchored on the toolbar's
 * action menu. onDestroy releases the presenter, the disposables and the montage loader.
 */
package com.gallavio.android.activities;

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
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.JITTipsController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsUpdateController;
import com.gallavio.client.controller.MontagePlayerController;
import com.gallavio.client.controller.Presenter;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.display.ViewRefreshable;
import app.factory.ServiceProvider;

import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * Album screen showing the album items under a collapsing app bar header.
 */
public class AndroidAlbumCollectionScreen extends AndroidLabelCollectionScreen implements ViewRefreshable {
    
    public static final String EXTRA_ALBUM_ITEMS_COUNT = "EXTRA_ALBUM_ITEMS_COUNT";

    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Starts true, so bindAlbumHeader puts the name on the collapsing toolbar. The first offset
     * callback with the header expanded then turns it off.
     */
    private boolean titleVisible = true;

    private Presenter montageController;
    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();
    private boolean montageEnabled = false;
    private MontagePlayerController labelLoader;

    @Override
    protected int getLayoutId() {
	return R.layout.actalbumsourcefilteredview;
    }

    @Override
    public Controller.ScreenID getScreenId() {
	return Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID;
    }

    @Override
    protected ThumbnailsGridView.LayoutType getLayoutType() {
	return ThumbnailsGridView.LayoutType.Mosaic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// The label collection screen has set the layout, the toolbar and the pager up.
	super.onCreate(savedInstanceState);

	toolbar = findViewById(R.id.toolbar);
	appBarLayout = findViewById(R.id.appbar);
	collapsingToolbar = findViewById(R.id.collapsing_toolbar);
	montageController = LabelsUpdateController.create();
	montageController.handleEvent(this);
	// Binds the header before the offset listener is added, so the first offset callback works on
	// a bound header.
	loadAlbumLabel();

	registerOffsetListener();
	

	labelLoader = new MontagePlayerController(this, ServiceProvider.createPlanRepository(),
			Controller.getInstance().getConfiguration(), Controller.getInstance().getImageCache());
	labelLoader.start();

	// Below API 26, uniform text auto-size for the album name is set through TextViewCompat, with
	// min, max and step from dimension resources in pixels.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
	    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
		    (TextView) findViewById(R.id.cover_txt_album_name),
		    getResources().getDimensionPixelSize(R.dimen.album_title_auto_size_min),
		    getResources().getDimensionPixelSize(R.dimen.album_title_auto_size_max),
		    getResources().getDimensionPixelSize(R.dimen.album_title_auto_size_granularity),
		    TypedValue.COMPLEX_UNIT_PX);
	}

    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	montageController.destroy();
	if (disposables != null && !disposables.isDisposed())
	    disposables.dispose();
	labelLoader.release();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	super.onPrepareOptionsMenu(menu);
	// The item may be missing from the menu. The flag set by showMontageFeature takes effect the
	// next time the menu is prepared.
	MenuItem montageItem = menu.findItem(R.id.menu_label_play_montage);
	if(montageItem != null)
	    montageItem.setVisible(montageEnabled);
	return true;
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
	super.onSupportActionModeFinished(mode);
	// The toolbar is made invisible, not gone, while an action mode is active, so it keeps its
	// space. Here it is shown again.
	toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
	super.onSupportActionModeStarted(mode);
	toolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showMontageFeature(boolean showMontage) {
	this.montageEnabled = showMontage;
    }


    // 998 identifies the montage tooltip
    private void showTooltip(View target) {
	// The tooltip is anchored below the target view. Its id 998 lets showMontageHint remove it
	// later.
	Tooltip.make(this, JITTipsController.buildTooltip(target,
			Controller.getInstance().getStorage().getString("try_montages_popup_message"),
			998).anchor(target, Tooltip.Gravity.BOTTOM)).show();
    }

    @Override
    public void showMontageHint(boolean displayHint) {
	if (!displayHint) {
	    Tooltip.remove(this, 998);
	    return;
	}
	// Posted to the main looper so it runs on the UI thread after work already queued there, such
	// as a pending toolbar layout, when the action menu view may exist.
	new Handler(Looper.getMainLooper()).post(this::showMontageTooltip);
    }

    private void showMontageTooltip() {
	// Without an action menu view in the toolbar, no tooltip is shown.
	final View montageActionView = findActionMenuView(toolbar);
	if (montageActionView != null) {
	    showTooltip(montageActionView);
	}
    }

    @Override
    public void updateView() {
	// Reloads the label and rebinds only the item count. runOnUiThread lets this be called from
	// any thread.
	Label label = new Labels().getLabelByGuid(getLabelId());
	runOnUiThread(() -> bindItemsCount(label));
    }

    private void bindAlbumHeader(Label label) {
	((TextView) findViewById(R.id.cover_txt_album_name)).setText(getLabelName());
	// The album date line is always hidden on this screen.
	findViewById(R.id.cover_txt_album_date).setVisibility(View.GONE);

	((TextView) findViewById(R.id.cover_txt_items_share)).setText(label.getLabelItemsAndState(Controller.getInstance().getStorage(), true));

	// Sets the collapsing title only while the title is meant to be visible, so it does not undo a
	// title hidden by setTitleVisible.
	if (titleVisible) {
	    collapsingToolbar.setTitle(getLabelName());
	}
    }

    private void bindItemsCount(Label label) {
	((TextView) findViewById(R.id.cover_txt_items_share)).setText(label.getLabelItemsAndState(Controller.getInstance().getStorage(), true));
    }

    private void registerOffsetListener() {
	appBarLayout.addOnOffsetChangedListener(this::onAppBarOffsetChanged);
    }

    private void onAppBarOffsetChanged(final AppBarLayout appBar, int verticalOffset) {
	// The title shows once the header has scrolled up by at least its scroll range minus the
	// toolbar height. For example, a range of 400 px and a toolbar of 150 px give a threshold of
	// -250, so an offset of -260 shows the title and -200 hides it.
	setTitleVisible((verticalOffset <= -(appBar.getTotalScrollRange() - toolbar.getHeight())));
    }

    private void setTitleVisible(boolean isVisible) {
	// Offset callbacks arrive on every scroll step, so titles are reset only when visibility
	// actually changes.
	if (isVisible == titleVisible) {
	    return;
	}
	// On showing, the toolbar title is refreshed from the label name first, then copied to the
	// collapsing toolbar.
	if (isVisible) {
	    updateToolbarTitle();
	    collapsingToolbar.setTitle(toolbar.getTitle());
	} else {
	    toolbar.setTitle("");
	    collapsingToolbar.setTitle(" ");
	}
	titleVisible = isVisible;
    }

    private void updateToolbarTitle() {
	if (toolbar != null) {
	    toolbar.setTitle(getLabelName());
	}
    }

    private View findActionMenuView(final ViewGroup parent) {
	// Checks only the toolbar's direct children and returns the first match, accepting both the
	// platform and the AppCompat action menu view.
	for (int idx = 0; idx < parent.getChildCount(); idx++) {
	    final View child = parent.getChildAt(idx);
	    if ((child instanceof ActionMenuView) || (child instanceof androidx.appcompat.widget.ActionMenuView)) {
		return child;
	    }
	}
	return null;
    }

    protected void loadAlbumLabel() {
	// The label is looked up by the id of the screen, and the header is then bound on the UI
	// thread.
	Label label = new Labels().getLabelByGuid(getLabelId());
	runOnUiThread(() -> bindAlbumHeader(label));
    }

}
