/*
 * Creates one preview fragment per cursor row for a media pager. For each row it finds a record
 * that still exists in the source table and picks the media type plugin for it. That plugin builds
 * the fragment, the adapter chooses which file the fragment shows, and the row's identifiers and
 * options go into the fragment's arguments. Rows whose records are gone are skipped by searching
 * onward and wrapping around.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.storage.Record;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtil;

import app.display.VersionHolder;

import java.io.File;

import app.plugins.SyncSource;
import media.plugin.MediaTypePlugin;
import media.plugin.MediaTypePluginManager;

import app.mediametadata.MediaMetadataUtils;

public class MediaItemPagerAdapter extends BaseCursorPagerAdapter {

    private final SyncSource itemSource;
    private final PreviewerOption previewerOption;

    public MediaItemPagerAdapter(Context context,
                                 FragmentManager fragmentManager,
                                 Cursor cursor,
                                 SyncSource itemSource,
                                 PreviewerOption previewerOption) {
        super(context, fragmentManager, cursor);
        this.itemSource = itemSource;
        this.previewerOption = previewerOption;
    }

    private boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Looks for an existing item from the current cursor position onwards; if none is found,
     * restarts from the first position up to the original one.
     */
    private Record findPlayableItem(Cursor cursor) {
        // Column 0 is read as the item key. Example with six rows, starting at row 3: if rows 3 to
        // 5 have no record, moveToNext fails after row 5. The cursor then goes to row 0 and steps
        // through 1, 2 and 3 until a record is found. If none is found, the result is null with
        // the cursor back at row 3.
        int cursorPosition = cursor.getPosition();
        Record item = MediaMetadataUtils.findItemByKey(cursor.getLong(0),itemSource.getTable());
        while (item == null && cursor.moveToNext()) {
            AppLogger.debugWith("MediaItemStatePagerAdapter", () -> describeSkippedItem(cursor));
            item = MediaMetadataUtils.findItemByKey(cursor.getLong(0),itemSource.getTable());
        }

        if(item == null){
            cursor.moveToFirst();
            AppLogger.debugWith("MediaItemStatePagerAdapter", MediaItemPagerAdapter::describeRestart);
            item =  MediaMetadataUtils.findItemByKey(cursor.getLong(0),itemSource.getTable());
        }

        while(item == null && cursor.getPosition() < cursorPosition){
            cursor.moveToNext();
            item = MediaMetadataUtils.findItemByKey(cursor.getLong(0),itemSource.getTable());
        }

        AppLogger.debugWith("MediaItemStatePagerAdapter", () -> describeReturnedItem(cursor));
        return item;
    }

    private boolean isPreviewable(String itemPath) {
        String extension = StringUtil.getFileExtension(itemPath);

        if (StringUtil.isNotBlank(extension)) {
            return !"heic".equalsIgnoreCase(extension);
        }

        return true;
    }

    private static String describeSkippedItem(Cursor cursor) {
        return "item null, looking for another one at position " + cursor.getPosition();
    }

    private static String describeRestart() {
        return "item null, restarting from the beginning";
    }

    private static String describeReturnedItem(Cursor cursor) {
        return "returning item at position " + cursor.getPosition();
    }

    protected void setFragmentResource(SourceHolderFragment fragment, Record item, ItemPreviewDownloader download, boolean supportsHighres) {
        String path = null;
        VersionHolder.ValueSupplier supplier = null;

        // Paths are tried in order: first the local full file, when high resolution is supported
        // and its extension is not heic; then the preview path; then the thumbnail path.
        if (supportsHighres && MediaMetadataUtils.hasLocalPath(item)) {
            path = MediaMetadataUtils.getItemPath(item);

            if (!isPreviewable(path)) {
                path = null;
            }
        }

        if(StringUtil.isBlank(path)) {
            path = MediaMetadataUtils.getPreviewPath(item);
        }

        // Falling back to the thumbnail also attaches the downloader, so the holder can fetch a
        // better version. The thumbnail path itself is not checked on disk.
        if (StringUtil.isBlank(path) || !fileExists(path)) {
            path = MediaMetadataUtils.getThumbnailPath(item);
            supplier = download::download;
        }

        VersionHolder resource = new VersionHolder(path).setSupplier(supplier);
        fragment.setResource(resource);
    }

    public SourceHolderFragment getFragment(int position) {
        return (SourceHolderFragment) super.getCachedFragment(position);
    }

    @Override
    public SourceHolderFragment createFragment(Context context, Cursor cursor) {
        Record item = findPlayableItem(cursor);
        // Read after the search, so this id and the position stored below belong to the row where
        // a record was found, which can differ from the requested position.
        long itemId = cursor.getLong(0);

        String mediaType = MediaMetadataUtils.getMediaType(item);
        MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getPlugin(mediaType);

        Bundle args = new Bundle();
        args.putInt("setResourceNumber", cursor.getPosition());
        args.putInt("refreshable_plugin_id", itemSource.getId());
        args.putLong("item_id", itemId);
        args.putString("item_media_type", mediaType);
        // Zooming follows the plugin's edit capability, while high-resolution loading below
        // follows its share capability.
        args.putBoolean("setZoomable",mediaTypePlugin.canEdit());
        args.putSerializable("PreviewerOption", previewerOption);

        SourceHolderFragment fragment = (SourceHolderFragment) mediaTypePlugin.getMetadata(item);
        setFragmentResource(fragment, item, itemSource.createSyncEngine(item), mediaTypePlugin.canShare());
        // Arguments are set after the resource. Subclasses such as the label adapter add further
        // entries to this same bundle.
        fragment.setArguments(args);

        return fragment;
    }

}
