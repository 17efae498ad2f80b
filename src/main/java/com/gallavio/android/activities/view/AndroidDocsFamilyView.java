/*
 * Sets up a family view that lists documents, built from a FamilyDocsGridController, an
 * AlbumGridAdapter whose loader factory gets "last_modified", plugin id 256 for refreshes, a List
 * layout and the source name "files". Each member overrides a hook of AndroidFamilyView, which
 * decides when it runs.
 */
package com.gallavio.android.activities.view;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.controller.FamilyDocsGridController;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

import app.display.BaseScreen;

import media.plugin.MediaTypePluginManager;

import app.gallery.AlbumGridAdapter;

public class AndroidDocsFamilyView extends AndroidFamilyView {

    @Override
    protected ThumbnailsGridViewController createController() {
        // The second argument is the controller field inherited from the base view, not the one
        // this method returns.
        return new FamilyDocsGridController(this, controller);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Assigns the inherited adapter field before returning, so the field and the returned
        // adapter are the same instance.
        adapter = new AlbumGridAdapter(MediaTypePluginManager.createStreamProvider((BaseScreen) getContainerUiScreen()), getController(), createLoaderFactory("last_modified"));
        return adapter;
    }

    @Override
    protected int getRefreshablePluginId() {
        // 256 is also the id FamilySourcePagerView maps to its files picker menu entry.
        return 256;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    protected String getSourceName() {
        return "files";
    }

}
