package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.OpenPictureScreenController;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.DownloadProgress;
import com.gallavio.util.Logger;

import java.util.Vector;

import app.localization.MessageResolver;
import app.plugins.SyncSource;

/**
 * Previewer of a single item of a source. It is opened by AndroidDisplayManager.openPreviewer with
 * the REFRESHABLE_PLUGIN_ID_PARAM, OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM and PreviewerOption
 * extras. Subclasses (AndroidOpenTrackScreen) replace the views, the details and the play control.
 */
public class AndroidOpenItemScreen extends ScreenBasicFragmentActivity
        implements OpenItemScreen, GestureDetector.OnGestureListener {

    private static final String TAG_LOG = "AndroidOpenItemScreen";

    /** Source 512 (music) gets the track controller, every other source the picture one. */
    private static final int MUSIC_SOURCE_ID = 512;

    // Horizontal swipes shorter, slower or more vertical than these are not navigation.
    protected int swipeMinDistance = 120;
    protected int swipeMaxOffPath = 250;
    protected int swipeThresholdVelocity = 200;

    protected Controller controller;
    protected MessageResolver localizer;
    protected SyncSource plugin;
    protected AndroidQueryResultProvider queryResultProvider;
    protected OpenItemScreenController presenter;
    protected Menu optionsMenu;

    protected ProgressBar progressBar;
    protected TextView nameLabel;
    protected ViewGroup detailsLayout;
    protected View previousButton;
    protected View nextButton;
    protected View infoPanel;
    protected RelativeLayout playLayout;
    protected ImageView playButton;
    protected View unplayableLabel;

    private GallavioSubsamplingScaleImageView zoomableImage;
    private GestureDetector gestureDetector;
    private boolean circularPlayback;

    /**
     * Runs on the UI thread and loads an image into the screen. An OutOfMemoryError is logged and
     * the image is left out instead of closing the screen.
     */
    abstract class ImageLoadTask implements Runnable {

        protected abstract void loadImage() throws OutOfMemoryError;

        @Override
        public void run() {
            try {
                loadImage();
            } catch (OutOfMemoryError e) {
                Logger.errorWith(TAG_LOG, AndroidOpenItemScreen::outOfMemoryMessage);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeatures();
        super.onCreate(savedInstanceState);

        controller = AppInitializer.fromContext(this).getController();
        localizer = controller.getStorage();
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        plugin = controller.getTaskQueue().getSyncSource(extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM"));
        queryResultProvider = extras.getParcelable("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM");

        gestureDetector = new GestureDetector(this, this);
        initViews(controller.getConfiguration());

        presenter = plugin != null && plugin.getId() == MUSIC_SOURCE_ID
                ? new OpenTrackScreenController() : new OpenPictureScreenController();
        presenter.setSource(plugin);
        presenter.setTable(plugin != null ? plugin.getMetadataTable() : null);
        presenter.setLabelManager(queryResultProvider);
        presenter.initWithController(controller);
        // The opened item and its neighbours form the playback; the item is read before the screen is set.
        if (queryResultProvider != null) {
            presenter.updatePlayback(queryResultProvider.createStorageItem(this));
            presenter.reloadItem();
        }
        presenter.setScreen(this);
        presenter.attachScreen();
        if (isAutoStartEnabled()) {
            presenter.startPlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resumeScreen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.destroyScreen();
    }

    /**
     * Sets the content view and looks up the views of the file-item layout.
     */
    protected void initViews(Configuration configuration) {
        setContentView(R.layout.view_page_open_item);
        zoomableImage = findViewById(R.id.openitem_image);
        progressBar = findViewById(R.id.openitem_progress);
        nameLabel = findViewById(R.id.openitem_lblname);
        detailsLayout = findViewById(R.id.openitem_layitemdetails);
    }

    protected View getImagePreview() {
        return zoomableImage;
    }

    protected GallavioSubsamplingScaleImageView getZoomableImage() {
        return zoomableImage;
    }

    /**
     * Called before the content view is set; the file-item screen needs no window feature.
     */
    protected void requestWindowFeatures() {
    }

    /**
     * Whether playback starts as soon as the screen is created.
     */
    protected boolean isAutoStartEnabled() {
        return true;
    }

    /**
     * When set, navigating before the first item is passed on to the player instead of refused.
     */
    protected void setCircularPlayback(boolean circular) {
        this.circularPlayback = circular;
    }

    protected PreviewerOption createPreviewerOption() {
        PreviewerOption option = (PreviewerOption) getIntent().getSerializableExtra("PreviewerOption");
        return option != null ? option : new PreviewerOption();
    }

    /**
     * Moves by the given number of items from the current one.
     *
     * @return false when the move was refused
     */
    protected boolean navigateByStep(int step) {
        Playback.Position position = presenter.getPlaybackState();
        if (position == null) {
            return false;
        }
        int target = position.getIndex() + step;
        if (target < 0 && !circularPlayback) {
            return false;
        }
        presenter.moveTo(target);
        return true;
    }

    /**
     * Shows the name and details of the current item. The file-item screen shows the name only.
     */
    protected void onDetailsChanged(String name, Long id, Vector<String> labels, Vector<String> values,
                                    boolean isCopyrighted) {
        if (nameLabel != null) {
            nameLabel.setText(name);
        }
    }

    @Override
    public void setDetails(final String name, final Long size, Vector<String> keys, Vector<String> values,
                           boolean viewOnly) {
        runOnUiThread(() -> onDetailsChanged(name, size, keys, values, viewOnly));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPath) {
            return false;
        }
        if (e1.getX() - e2.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
            return navigateByStep(1);
        } else if (e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
            return navigateByStep(-1);
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        presenter.showActionBar2();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void castItem(SyncSource source, Record item) {
    }

    @Override
    public void setDownloadIconVisibile(boolean visible) {
    }

    /**
     * The deleted item leaves nothing to show on the file-item screen.
     */
    @Override
    public void onFileDeleted() {
        close();
    }

    @Override
    public void hidePlayControl(String path) {
        if (playLayout != null) {
            runOnUiThread(() -> playLayout.setVisibility(View.GONE));
        }
    }

    @Override
    public void updateTrackProgress(int progress, int length) {
    }

    @Override
    public void showPlayControl(Callback playControlCallback, int position) {
        if (playLayout != null) {
            runOnUiThread(() -> playLayout.setVisibility(View.VISIBLE));
        }
    }

    @Override
    public void setImageZoomable(boolean zoomable) {
        if (zoomableImage != null) {
            runOnUiThread(() -> zoomableImage.setZoomEnabled(zoomable));
        }
    }

    @Override
    public void setColorAsImage(int color) {
    }

    @Override
    public void showActionBar() {
        if (getSupportActionBar() != null) {
            runOnUiThread(getSupportActionBar()::show);
        }
    }

    @Override
    public void hideActionBar() {
        if (getSupportActionBar() != null) {
            runOnUiThread(getSupportActionBar()::hide);
        }
    }

    @Override
    public void setOpenItemState(OpenItemState state) {
    }

    @Override
    public void setOpenItemProgress(DownloadProgress progressEvent) {
    }

    @Override
    public void setOpenItemProgressBarVisible(boolean visible) {
        if (progressBar != null) {
            runOnUiThread(() -> progressBar.setVisibility(visible ? View.VISIBLE : View.GONE));
        }
    }

    @Override
    public void resume() {
        presenter.resumeScreen();
    }

    @Override
    public void pause() {
    }

    @Override
    public void destroy() {
        presenter.destroyScreen();
    }

    @Override
    public Object getContainerUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OPEN_ITEM_SCREEN_ID;
    }

    private static String outOfMemoryMessage() {
        return "Not enough memory to load the image";
    }
}
