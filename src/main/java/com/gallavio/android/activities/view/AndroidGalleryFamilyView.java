/*
 * Sets up a family view for gallery media, built from a FamilyGalleryGridController, a
 * CachedMetadataAdapter, plugin id 2048 for refreshes, a Mosaic layout and the source name
 * "gallery". Each member overrides a hook of AndroidFamilyView, which decides when it runs.
 */
package com.gallavio.android.activities.view;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.controller.FamilyGalleryGridController;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

import app.display.BaseScreen;

import media.plugin.MediaTypePluginManager;

import app.gallery.CachedMetadataAdapter;

public class AndroidGalleryFamilyView extends AndroidFamilyView {

    @Override
    protected ThumbnailsGridViewController createController() {
        return new FamilyGalleryGridController(this);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The column count is read from the grid layout info once, when the adapter is built, and
        // handed over as a plain int; the inherited adapter field is assigned before returning.
        adapter = new CachedMetadataAdapter(MediaTypePluginManager.createStreamProvider((BaseScreen) getContainerUiScreen()), getController(), createLoaderFactory("last_modified"), getGridLayoutInfo().getColumn());
        return adapter;
    }

    @Override
    protected int getRefreshablePluginId() {
        // 2048 matches the gallery picker entry in FamilySourcePagerView and the default plugin id
        // it uses when a picker result carries none.
        return 2048;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Mosaic;
    }

    @Override
    protected String getSourceName() {
        return "gallery";
    }

}
