/*
 * Answers mime type, thumbnail and preview path questions for one record of a sync source,
 * delegating to preview and remote-info providers built from the source's media source provider.
 * The constructor casts source.getSource() to MediaSourceProvider, so it only accepts sources of
 * that kind.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.util.StringUtil;

import app.media3.MediaSourceProvider;
import app.plugins.SyncSource;
import media.plugin.MediaTypePluginManager;

/**
 * Wrapper over a Record and a SyncSource that resolves the item's
 * mime type, thumbnail path and preview path.
 */
public class PhotoBookFilter {
    private SyncSource source;
    private Record record;
    private RemoteItemInfoProvider remoteInfoProvider;
    private PreviewProvider previewProvider;

    public PhotoBookFilter(Record record, SyncSource source, Controller controller) {
        this.record = record;
        this.source = source;
        previewProvider = new PreviewProvider((MediaSourceProvider) source.getSource(), controller);
        remoteInfoProvider = new RemoteItemInfoProvider((MediaSourceProvider) source.getSource(), controller);
    }

    public Record getNode() {
        return this.record;
    }

    public String getMimeType() {
        // A blank mime column falls back to the category of the media type plugin found for the
        // record.
        String value = record.getString(record.getColumnIndex("mime"));
        if (StringUtil.isBlank(value)) {
            return MediaTypePluginManager.findPluginFor(record).getCategory();
        }
        return value;
    }

    public String getThumbnailPath() {
        // Items whose plugin has a custom preview use the first element of the refreshed remote
        // info, or null when none is returned; all other items use the local preview path.
        boolean found = MediaTypePluginManager.findPluginFor(record).hasCustomPreview();
        if(found) {
            String[] remoteInfo = remoteInfoProvider.refresh(record, source.getTable());
            if(remoteInfo != null) {
                String thumbnailPath = remoteInfo[0];
                return thumbnailPath;
            }
        } else {
            return getPath();
        }
        return null;
    }

    public String getPath() {
        return previewProvider.getPreview(record, source.getTable());
    }

    public SyncSource getSource() {
        return source;
    }
}
