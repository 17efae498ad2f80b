package com.gallavio.android.source.media;

import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Handler2;
import com.gallavio.client.source.TableObserver;

import java.util.Enumeration;

import app.plugins.SourceManager;
import app.plugins.SyncSource;

public class MediaSource implements Handler2 {

    /**
     * Gets the <code>Uri</code> objects associated with the content provider for files.
     *
     * @return the external and internal content <code>Uri</code> objects.
     */
    public static Uri[] getFileUris() {
        // External volume first, then internal.
        return new Uri[] {
                MediaStore.Files.getContentUri("external"),
                MediaStore.Files.getContentUri("internal"),
        };
    }

    /**
     * Gets the <code>Uri</code> objects associated with the content provider for images and
     * videos.
     *
     * @return the external and internal content <code>Uri</code> objects.
     */
    public static Uri[] getImageAndVideoUris() {
        // Fixed order: image external, image internal, video external, video internal.
        return new Uri[] {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.INTERNAL_CONTENT_URI
        };
    }

    /**
     * Gets the <code>Uri</code> objects associated with the content provider for audio.
     *
     * @return the external and internal content <code>Uri</code> objects.
     */
    public static Uri[] getAudioUris() {
        return new Uri[] {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.INTERNAL_CONTENT_URI
        };
    }

    /**
     * Gets the <code>Uri</code> objects associated with the content provider for images.
     *
     * @return the external and internal content <code>Uri</code> objects.
     */
    public static Uri[] getImageUris() {
        return new Uri[] {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.INTERNAL_CONTENT_URI
        };
    }

    /**
     * Gets the <code>Uri</code> objects associated with the content provider for the media source.
     *
     * @param source the source whose id selects the content type
     *
     * @return the content <code>Uri</code> objects for the source, or an empty array.
     */
    @Deprecated
    public static Uri[] getUrisForSourceType(SyncSource source) {
        // Starts empty, so an id not listed below yields an empty array, never null.
        Uri[] uris = {};
        // Only ids 2048, 256 and 512 map to URIs. Each case breaks, so exactly one set is
        // returned.
        switch (source.getId()) {
            case 2048:
                uris = getImageAndVideoUris();
                break;
            case 256:
                uris = getFileUris();
                break;
            case 512:
                uris = getAudioUris();
                break;
        }

        return uris;
    }

    public static Uri[] getVideoUris() {
        return new Uri[] {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.INTERNAL_CONTENT_URI
        };
    }

    @Override
    public void apply(SourceManager sm, Controller controller) {
        final Enumeration<BaseSource> en = sm.getActiveSources();
        while (en.hasMoreElements()) {
            BaseSource source = en.nextElement();

            // Each source from getActiveSources is still checked with isActive, and inactive ones
            // are skipped.
            if (!source.isActive()) {
                continue;
            }

            // Sources without a table observer are left untouched. Every other active source gets
            // onTableReset.
            TableObserver tableObserver = source.getContentResolver();

            if (tableObserver != null) {
                tableObserver.onTableReset();
            }
        }
    }
}
