/*
 * Sets up a full-screen file source view on top of AndroidFullSourceView. It creates a
 * chronological controller, always lays items out as a list and keeps the layout-switch menu item
 * hidden. It adds an upload menu when the view is not in selection mode, and in place of a fast
 * scroller it runs an UploadAction on the recycler view.
 */
package com.gallavio.android.source.media.file;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.client.controller.FullSourceViewController;

import upload.UploadAction;
import com.gallavio.client.ui.ThumbnailsGridView;

import org.jetbrains.annotations.NotNull;

public class FileFullView extends AndroidFullSourceView {

    @Override
    protected FullSourceViewController createController() {
        return new AndroidChronologicalFullViewController(this, com.gallavio.client.controller.Controller.getInstance());
    }

    @Override
    protected int getRefreshablePluginId() {
        return 256;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // Each filter argument and the case with no arguments all resolve to List, so filtering
        // never changes the layout here.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("EXTRA_FILTER_BY_LABEL")) {
                return ThumbnailsGridView.LayoutType.List;
            } else if (args.containsKey("EXTRA_FILTER_BY_SERVICE")) {
                return ThumbnailsGridView.LayoutType.List;
            } else if (args.containsKey("EXTRA_FILTER_BY_MEDIA_TYPE")) {
                return ThumbnailsGridView.LayoutType.List;
            }
        }

        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    protected void showLayoutMenuItem() {
        // This hides the item rather than showing it. It is called again after
        // super.onPrepareOptionsMenu, so the item ends up hidden whatever the superclass set while
        // preparing the menu.
        layoutMenuItem.setVisible(false);
    }

    @Override
    protected void setupFastScroller(View view) {
        new UploadAction(recyclerView).run();
    }

    @Override
    public boolean showTimeFrameBucket() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The upload menu is added only when the controller is not in selection mode.
        if (!getController().isSelectionMode()) {
            inflater.inflate(R.menu.fullsource_upload, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NotNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        showLayoutMenuItem();
    }
}
