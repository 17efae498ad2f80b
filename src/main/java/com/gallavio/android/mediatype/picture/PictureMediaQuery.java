/*
 * Finds the on-device file path of a picture record by asking the media store for an image with
 * the record's size and a title that starts with the record's name minus its last extension. The
 * image URIs searched come from MediaSource.
 */
package com.gallavio.android.mediatype.picture;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import resolver.MediaStoreKeyResolver;

import com.gallavio.android.source.media.MediaSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;

public class PictureMediaQuery extends MediaStoreKeyResolver {
    public PictureMediaQuery(Controller controller, Context applicationContext) {
        super(controller, applicationContext);
    }

    @Override
    public String findLocalPath(Record item) {
        String[] defaultProjection = {
                MediaStore.Images.ImageColumns.DATA
        };
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Images.ImageColumns.SIZE);
        where.append(" == ? AND ");
        where.append(MediaStore.Images.ImageColumns.TITLE);
        where.append(" LIKE ?");

        // Only the last extension is stripped, and a % is added so LIKE does a prefix match:
        // beach.final.jpg with size 52000 gives the args 52000 and beach.final%, while a name with
        // no dot keeps its full text.
        String name = item.getStringField(item.getFieldIndex("name"));
        name = name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
        name += "%";
        String[] defaultWhereArgs = {
                String.valueOf(item.getLongField(item.getFieldIndex("size"))), name
        };
        // DATA is both the only projected column and the column read back as the path.
        return queryColumn(defaultProjection, where.toString(), defaultWhereArgs, MediaStore.Images.ImageColumns.DATA);
    }
    
    @Override
    protected Uri[] getContentUris() {
        return MediaSource.getImageUris();
    }
}
