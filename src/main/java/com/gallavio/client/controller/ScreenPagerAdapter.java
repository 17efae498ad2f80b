/*
 * Base adapter for a pager of screens that keeps created page views in a map keyed by position.
 * Subclasses create and destroy views and report page counts, titles and selection, and putView
 * stores each created view. The lookup methods cast stored entries back and return null when an
 * entry is missing or of another type. refreshGrids walks every stored view and updates only the
 * thumbnail grids.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.ThumbnailsGridView;

import app.display.ScreenContainer;
import app.localization.MessageResolver;
import app.plugins.SyncSource;

import java.util.HashMap;
import java.util.Map;

public abstract class ScreenPagerAdapter {

    protected SyncSource containerScreen;
    protected MessageResolver resources;

    /**
     * Values are plain Objects, so a position may hold a view that is neither a ScreenContainer
     * nor a grid.
     */
    protected final Map<Integer, Object> screenViews = new HashMap<>();

    public ScreenPagerAdapter(SyncSource containerScreen, MessageResolver resources) {
        this.containerScreen = containerScreen;
        this.resources = resources;
    }

    public ThumbnailsGridView getGridView(int position) {
        ScreenContainer screen = getScreenView(position);
        if (screen instanceof ThumbnailsGridView) {
            return (ThumbnailsGridView) screen;
        }
        return null;
    }

    public ScreenContainer getScreenView(int position) {
        Object view = screenViews.get(position);
        if (view instanceof ScreenContainer) {
            return (ScreenContainer) view;
        }

        return null;
    }

    public abstract SyncSource getCurrentScreen();

    public abstract int getSelectedPosition();

    public abstract boolean isPageLoaded(int pos);

    public abstract Object createView(int pos);

    public abstract ThumbnailsGridView createGridView();

    public void resumeView(int pos) {
        ScreenContainer screen = getScreenView(pos);
        // getScreenView yields null for missing or non-container entries, and instanceof is false
        // for null, so such positions are skipped.
        if (screen instanceof ScreenContainer) {
            screen.resume();
        }
    }

    public void putView(int pos, Object screenView) {
        screenViews.put(pos, screenView);
    }

    public void refreshGrids() {
        for (Object s : screenViews.values()) {
            if (s instanceof ThumbnailsGridView) {
                ((ThumbnailsGridView) s).updateRecyclerView();
            }
        }
    }

    public abstract int getPageCount();

    public abstract int getItemCount();

    public abstract String getTitle(int position);

    public abstract void destroyView(int position);
}
