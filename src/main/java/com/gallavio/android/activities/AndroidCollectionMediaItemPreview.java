/*
 * Media preview that switches full-screen mode on single taps. A tap calls toggleSystemUi, which
 * sets the window's system UI flags. The platform then reports the change to
 * onSystemUiVisibilityChanged, which records the new state and shows or hides the action bar to
 * match. The bottom toolbar starts hidden.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;

/**
 * Preview screen for the items of a media collection.
 */
public class AndroidCollectionMediaItemPreview extends AndroidCollectionItemPreview
implements GallavioSubsamplingScaleImageView.SingleTapListener {
    private ActionMenuView bottomToolbar;
    /**
     * Updated only from visibility callbacks. It starts true, matching the showSystemUi call in
     * onCreate.
     */
    private boolean systemUiVisible = true;

    private void hideSystemUi() {
        // The layout flags keep the content laid out behind the bars, and the last two flags hide
        // the status and navigation bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void onSystemUiVisibilityChanged(int visibility) {
        // Only the fullscreen bit decides visibility. With hide-navigation and no immersive flag,
        // a user touch brings the bars back and triggers this callback.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            systemUiVisible = true;
        } else {
            systemUiVisible = false;
        }
        updateActionBarVisibility(this.systemUiVisible);
    }

    private void setupBottomToolbar() {
        bottomToolbar = findViewById(R.id.bottomtoolbar);
        bottomToolbar.setVisibility(View.GONE);
    }

    private void setupSystemUiListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onSystemUiVisibilityChanged);
    }

    private void showSystemUi() {
        // Keeps the same layout flags as hideSystemUi so the content does not shift when the bars
        // return.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void updateActionBarVisibility(boolean visible) {
        if (visible) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    private void toggleSystemUi() {
        if (systemUiVisible) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.actocollectionitempreview;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with the bars shown, consistent with systemUiVisible being true.
        showSystemUi();
        setupBottomToolbar();
        setupSystemUiListener();
    }

    @Override
    public void onSingleTap() {
        toggleSystemUi();
    }
}
