/*
 * Full-screen music source view that pairs a BaseFullSourceController with the upload menu,
 * reports plugin id 512 for refreshing and keeps the layout menu item hidden. The upload menu is
 * inflated only while no search is active.
 */
package com.gallavio.android.source.media.music;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.BaseFullSourceController;
import com.gallavio.client.controller.FullSourceViewController;

import org.jetbrains.annotations.NotNull;

import upload.UploadAction;

public class MusicFullView extends AndroidFullSourceView {

    @Override
    protected FullSourceViewController createController() {
        return new BaseFullSourceController(this, com.gallavio.client.controller.Controller.getInstance());
    }

    protected int getMenuResourceId() {
        return R.menu.fullsource_upload;
    }

    @Override
    protected int getRefreshablePluginId() {
        return 512;
    }

    @Override
    protected void showLayoutMenuItem() {
        layoutMenuItem.setVisible(false);
    }

    @Override
    protected void setupFastScroller(View uploadButton) {
        // uploadButton is ignored; instead of creating a fast scroller, this runs an UploadAction
        // on the recycler view.
        new UploadAction(recyclerView).execute();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!getController().isSearchActive()) {
            inflater.inflate(getMenuResourceId(), menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NotNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after the base class prepares the menu, so the layout item stays hidden whatever
        // the base class set.
        showLayoutMenuItem();
    }
}
