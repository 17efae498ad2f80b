/*
 * Pager adapter over a FamilyPlugin source with three pages in fixed order: gallery, documents and
 * family members. Each page view comes from one of the plugin's widgets. The constructor casts the
 * source to FamilyPlugin and registers one MetadataMessageReceiver on the bus for both metadata
 * message types, and that receiver forwards changes to the given listener. createView and
 * getScreenView both record the last requested position in currentPage, which isPageLoaded then
 * reads.
 */
package com.gallavio.client.controller;

import app.bus.Bus;
import app.display.ScreenContainer;
import app.family.FamilyPlugin;
import app.plugins.SyncSource;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.ui.ThumbnailsGridView;

import java.io.IOException;

public class MediaPagerAdapter extends ScreenPagerAdapter {

    private final FamilyPlugin pagerSource;
    private final MetadataChangeListener metadataListener;
    /**
     * Stays -1 until createView or getScreenView is first called.
     */
    private int currentPage = -1;

    public MediaPagerAdapter(SyncSource source, Controller controller, MetadataChangeListener listener) {
        super(source, controller.getStorage());
        // Throws ClassCastException if the source is not a FamilyPlugin.
        this.pagerSource = (FamilyPlugin) source;
        this.metadataListener = listener;
        registerBusListeners();
    }

    private Object getDocumentsPage() {
        return pagerSource.getPrimaryWidget();
    }

    private Object getGalleryPage() {
        return pagerSource.getSecondaryWidget();
    }

    private Object getFamilyMembersPage() {
        return pagerSource.getTertiaryWidget();
    }

    @Override
    public Object createView(int position) {
        currentPage = position;
        // Position 0 maps to the secondary widget and 1 to the primary one, so the order here
        // matters and matches the titles in getTitle.
        switch (position) {
            case 0:
                return getGalleryPage();
            case 1:
                return getDocumentsPage();
            case 2:
                return getFamilyMembersPage();

            default:
                return null;
        }
    }

    @Override
    public ThumbnailsGridView createGridView() {
        return getGridView(0);
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public final int getItemCount() {
        return 3;
    }

    @Override
    public String getTitle(int position) {
        switch (position) {
            case 0:
                // The container screen's suffix picks a variant of the gallery and documents
                // titles; the members title has no variant.
                return resources.getStringForSuffix("sourcepagerview_gallery", containerScreen.getSuffix());
            case 1:
                return resources.getStringForSuffix("sourcepagerview_docs", containerScreen.getSuffix());
            case 2:
                return resources.getString("family_show_members_title");
            default:
                return null;
        }
    }

    @Override
    public SyncSource getCurrentScreen() {
        return pagerSource;
    }

    @Override
    public int getSelectedPosition() {
        int position = 0;
        try {
            // Returns the table's row count as the position. An IOException is swallowed and
            // leaves the default 0.
            position = pagerSource.getTable().count();
        } catch (IOException e) {
        }
        return position;
    }

    @Override
    public ScreenContainer getScreenView(int position) {
        currentPage = position;
        return super.getScreenView(position);
    }

    @Override
    public boolean isPageLoaded(int position) {
        // Looks at the last recorded page, not the position argument.
        ThumbnailsGridView thumbnailsGridView = getGridView(currentPage);
        return thumbnailsGridView != null && thumbnailsGridView.onBackPressed();
    }

    @Override
    public void destroyView(int position) {
        resumeView(position);
    }

    /**
     * The parameter shadows the currentPage field. Page 0 maps to 2048, page 1 to 256, and any
     * other page to -1.
     */
    public int getPageSize(int currentPage) {
        switch (currentPage) {
            case 0:
                return 2048;
            case 1:
                return 256;
            default:
                return -1;
        }
    }

    protected void registerBusListeners() {
        // One receiver, built over the plugin's table, handles both message classes.
        MetadataMessageReceiver metadataReceiver = new MetadataMessageReceiver(pagerSource.getTable(), pagerSource);
        metadataReceiver.setListener(metadataListener);
        Bus.register(MetadataBusMessage.class, metadataReceiver);
        Bus.register(MetadataMultipleOperationsBusMessage.class, metadataReceiver);
    }
}
