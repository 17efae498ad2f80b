/*
 * Finds the on-device path of a stored file record. It queries the content URIs from
 * MediaSource.getFileUris for a row with the same size and a matching title and returns that row's
 * DATA column through queryColumn.
 */
package com.gallavio.android.mediatype.file;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;

import com.gallavio.android.source.media.MediaSource;

import resolver.MediaStoreKeyResolver;

public class FileMediaQueryBuilder extends MediaStoreKeyResolver {

    public FileMediaQueryBuilder(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] getContentUris() {
        return MediaSource.getFileUris();
    }

    @Override
    public String findLocalPath(Record dfsItem) {
        final String[] PROJECTION = new String[] { MediaStore.MediaColumns.DATA };

        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(MediaStore.MediaColumns.SIZE);
        selectionBuilder.append(" == ? AND ");
        selectionBuilder.append(MediaStore.MediaColumns.TITLE);
        selectionBuilder.append(" LIKE ?");
        String selection = selectionBuilder.toString();

        // Build the name of the file (strip the extension)
        String fileName = dfsItem.getString(dfsItem.getFieldIndex("name"));
        // Only the last extension is stripped, so "holiday.mp4" becomes "holiday" and "v1.2.txt"
        // becomes "v1.2". Names with no dot are kept whole.
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }

        long size = dfsItem.getLong(dfsItem.getFieldIndex("size"));

        // Arguments follow the order of the placeholders: size first, then the name, for example
        // "2048" and "holiday".
        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(size);
        selectionArgs[1] = fileName;

        return queryColumn(PROJECTION, selection, selectionArgs, MediaStore.MediaColumns.DATA);
    }
}
