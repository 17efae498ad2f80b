package com.gallavio.android.mediatype.file;

import android.app.Activity;

import com.gallavio.client.collection.CollectionItem;
import com.gallavio.util.ItemDescriptions;

/**
 * Displays the name of an item in a row.
 * 
 */
public class FileNameRowView extends FileRowThumbnailView {

    /**
     * Creates an instance of this class
     */
    public FileNameRowView(Activity activity) {
        super(activity);
    }

    /**
     * Shows the posted description instead of the modified description used by the parent row.
     */
    @Override
    protected String getDisplayName(CollectionItem collectionItem) {
        return ItemDescriptions.describePosted(collectionItem);
    }
}
