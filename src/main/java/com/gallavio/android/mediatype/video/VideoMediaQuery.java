/*
 * Finds the local path of a video record by asking the media store, over MediaSource's video URIs,
 * for a video whose size matches the record and whose title matches the record's name without its
 * last extension.
 */
package com.gallavio.android.mediatype.video;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import resolver.MediaStoreKeyResolver;

import com.gallavio.android.source.media.MediaSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;

public class VideoMediaQuery extends MediaStoreKeyResolver {
    public VideoMediaQuery(Controller controller, Context applicationContext) {
        super(controller, applicationContext);
    }

    @Override
    public String findLocalPath(Record item) {
        String[] defaultProjection = {
                MediaStore.Video.VideoColumns.DATA
        };
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Video.VideoColumns.SIZE);
        where.append(" == ? AND ");
        where.append(MediaStore.Video.VideoColumns.TITLE);
        where.append(" LIKE ?");
        String name = item.getStringField(item.getFieldIndex("name"));
        // No % is appended here, so LIKE compares the whole title: clip.mp4 with size 2048 gives
        // the args 2048 and clip, which match a title of clip but not clip2.
        name = name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
        String[] defaultWhereArgs = {
                String.valueOf(item.getLongField(item.getFieldIndex("size"))), name
        };
        // DATA is both the projected column and the column read back as the path.
        return queryColumn(defaultProjection, where.toString(), defaultWhereArgs, MediaStore.Video.VideoColumns.DATA);
    }

    @Override
    protected Uri[] getContentUris() {
        return MediaSource.getVideoUris();
    }

}
