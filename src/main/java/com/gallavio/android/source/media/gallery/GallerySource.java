/*
 * Registers the gallery as a media source plugin named "gallery" that handles picture and video
 * keys and shows them in a grid. It returns ordering queries for the thumbnail view by creation,
 * modification or upload date, in ascending or descending order. Relation lookups go to a Dropbox
 * metadata factory when the record's media type and origin are both registered, and otherwise to
 * the plugin that the media type plugin manager picks for the record. The album screen is a
 * LabelsFragment set up through bundle arguments.
 */
package com.gallavio.android.source.media.gallery;

import android.os.Bundle;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.manualbackup.MediaStoreRepository;
import com.gallavio.util.StringUtil;

import app.display.ScreenContainer;

import dropbox.DropboxPicturesInfoFactory;
import dropbox.DropboxVideosInfoFactory;

import app.factory.ServiceProvider;


import app.localization.MessageResolver;

import app.mediametadata.BaseMetadata;
import app.mediametadata.GalleryMetadata;
import app.mediametadata.MetadataQuery;

import media.plugin.MediaTypePluginManager;

import app.search.media.CreationDateOrdering;
import app.search.media.MediaQuerySource;
import app.search.media.ModifiedDateOrdering;
import app.search.media.UploadedOrdering;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GallerySource extends MediaSourcePlugin {

    private final String dateColumn = "creationdate";

    /**
     * Keyed first by media type ("picture" or "video"), then by origin. Only "dropbox" is
     * registered under each.
     */
    private final Map<String, Map<String, MetadataQuery>> sourcesByTypeAndOrigin;

    public GallerySource() {
        super(2048, "gallery");
        sourcesByTypeAndOrigin = new HashMap<>();
        Map<String, MetadataQuery> m1 = new HashMap<>();
        m1.put("dropbox", new DropboxPicturesInfoFactory(getStorageHelper().getStorage("dropbox")));
        Map<String, MetadataQuery> m2 = new HashMap<>();
        m2.put("dropbox", new DropboxVideosInfoFactory(getStorageHelper().getStorage("dropbox")));
        sourcesByTypeAndOrigin.put("picture", m1);
        sourcesByTypeAndOrigin.put("video", m2);
    }

    @Override
    protected BaseMetadata createTableHolder() {
        return new GalleryMetadata();
    }

    @Override
    public String getName() {
        return "gallery";
    }

    @Override
    public String getDefaultMediaType() {
        return "picture";
    }

    @Override
    public MediaStoreRepository getManualBackup() {
        return ServiceProvider.createGalleryMediaStore(getContext());
    }

    @Override
    public Vector<String> getSupportedTypes() {
        // Lists only "dropbox", the same origin registered in the constructor's maps.
        Vector<String> ret = new Vector<>();
        ret.add("dropbox");
        return ret;
    }

    @Override
    public Map<String, String> getProperties() {
        // Keys are projection names and values are their column expressions, with "_id" aliasing
        // the id column. The keys match getFields.
        Map<String, String> ret = new HashMap<String, String>();
        ret.put("_id", "id AS _id");
        ret.put("media_type", "media_type");
        ret.put("thumbnail_aspect_ratio", "thumbnail_aspect_ratio");
        return ret;
    }

    @Override
    public String getDateColumn() {
        return dateColumn;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean canUpload() {
        return true;
    }

    @Override
    public boolean canDownload() {
        return true;
    }

    @Override
    public String getMediaType() {
        return getExistingPath(MediaTypePluginManager.getPlugin("picture").getCacheDir());
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void initialize(Controller controller) {
        // The base plugin is initialized with the controller before the configuration is loaded.
        super.initialize(controller);
        getConfig().load();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public MediaQuerySource getItems() {
        // Same as getItemsInOrder with the default order: creation date, newest first.
        return CreationDateOrdering.descending(this, controller);
    }

    @Override
    public MediaQuerySource getItemsInOrder(ThumbnailsGridViewController.ViewOrder order) {
        if (order == null) {
            order = ThumbnailsGridViewController.ViewOrder.DEFAULT;
        }
        // BY_MODIFICATION_DATE builds a ModifiedDateOrdering directly. Upload order and the
        // default use descending factories, and any other value falls back to creation date
        // descending.
        switch (order) {
            case BY_MODIFICATION_DATE:
                return new ModifiedDateOrdering(this, controller);
            case BY_UPLOAD_DATE:
                return UploadedOrdering.descending(this, controller);
            case DEFAULT:
            default:
                return CreationDateOrdering.descending(this, controller);
        }
    }

    @Override
    public MediaQuerySource getItemsSortedBy(ThumbnailsGridViewController.ViewOrder order) {
        if (order == null) {
            order = ThumbnailsGridViewController.ViewOrder.DEFAULT;
        }
        // Ascending counterpart. BY_MODIFICATION_DATE and any other order fall back to creation
        // date ascending.
        switch (order) {
            case BY_UPLOAD_DATE:
                return UploadedOrdering.ascending(this, controller);
            case DEFAULT:
            default:
                return CreationDateOrdering.ascending(this, controller);
        }
    }

    @Override
    public String[] getFields() {
        return new String[]{
                "_id",
                "media_type",
                "thumbnail_aspect_ratio"
        };
    }

    @Override
    public List<MetadataQuery.QueryRow> queryRelations(Record record, String path, MessageResolver messageResolver) {
        // Example: a "video" record whose origin is "dropbox" goes to the videos factory. A blank
        // or missing origin, an unregistered origin, or a media type outside the map goes to the
        // fallback below.
        String mediaType = record.getString(record.getColumnIndex("media_type"));
        if(sourcesByTypeAndOrigin.containsKey(mediaType)) {
            String origin = null;
            try {
                origin = record.getString(record.getColumnIndex("origin"));
            } catch (Exception e) {
                // records without an origin fall back to the media type plugin
            }
            if(StringUtil.isNotBlank(origin)) {
                MetadataQuery query = sourcesByTypeAndOrigin.get(mediaType).get(origin);
                if(query!=null) {
                    return query.queryRelations(record, path, messageResolver);
                }
            }
        }
        // Fallback used for every record that the registered factories do not cover.
        return MediaTypePluginManager.getPluginFor(record).queryRelations(record, path, messageResolver);
    }

    @Override
    public Vector<String> getKeys() {
        // The same media types as the first-level keys of sourcesByTypeAndOrigin.
        Vector<String> ret = new Vector<>();
        ret.add("picture");
        ret.add("video");
        return ret;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    @Override
    public ScreenContainer getMediaCache() {
        Bundle params = new Bundle();
        // The bundle carries this plugin's id, the default and shared label origins, the detailed
        // album provider type, a grid layout and the minimum cell size taken from a dimension
        // resource.
        params.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());

        LabelsFragment f = new LabelsFragment();

        params.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()});
        params.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        params.putString("EXTRA_LAYOUT_TYPE", "GRID");
        params.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", getContext().getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width));
        f.setArguments(params);

        return f;
    }

    @Override
    public ScreenContainer getTemplateData() {
        return new GalleryChronologicalView();
    }


}
