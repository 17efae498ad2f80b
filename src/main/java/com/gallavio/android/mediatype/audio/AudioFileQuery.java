/*
 * Finds the local path of a record's audio file by querying the MediaStore audio URIs. The record
 * must match a local file on the exact byte size and on a display name that begins with the
 * record's name without its extension.
 */
package com.gallavio.android.mediatype.audio;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.source.media.MediaSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;

import resolver.MediaStoreKeyResolver;

public class AudioFileQuery extends MediaStoreKeyResolver {

    public AudioFileQuery(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] getContentUris() {
        return MediaSource.getAudioUris();
    }

    // Looks up a local file with the same size whose name starts like the record's name
    @Override
    public String findLocalPath(Record record) {
        String[] projection = new String[]{
                MediaStore.Audio.Media.DATA
        };

        String selection = MediaStore.Audio.Media.SIZE + " == ?" +
                " AND " + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?";

        // For example, "song.mp3" becomes "song%", which matches "song.mp3" or "song (1).mp3" of
        // the same size. Only the last extension is cut, so "a.b.mp3" becomes "a.b%". A name
        // without a dot only gets "%" appended. Any % or _ already in the name also act as LIKE
        // wildcards.
        String originalFilename = record.getString(
                record.getFieldIndex("name"));

        if (originalFilename.contains(".")) {
            originalFilename = originalFilename.substring(0,
                    originalFilename.lastIndexOf("."));
        }
        originalFilename += "%";

        long originalFileSize = record.getLong(
                record.getFieldIndex("size"));

        String[] selectionArgs = new String[]{
                String.valueOf(originalFileSize),
                originalFilename
        };

        return queryColumn(projection, selection, selectionArgs,
                MediaStore.Video.Media.DATA);
    }
}
