/*
 * Holds a playback URL, MIME type and transcoding status for a media item, built from a MediaItem2
 * either directly or from a PayloadItem's payload. Equality and hash code use only the URL, so two
 * infos that differ in type or status still compare equal.
 */
package com.gallavio.client.controller;

import app.media3.MediaItem2;

import com.gallavio.client.source.PayloadItem;
import com.gallavio.util.StringUtil;

public class PlaybackInfo {
    private String playbackUrl;
    private String mimeType;
    private String status;

    /**
     * EMPTY has an empty URL and status, so isTranscoding and isPending both return false for it.
     */
    public static final PlaybackInfo EMPTY = new PlaybackInfo("", null, "");

    public PlaybackInfo(String playbackUrl, String mimeType, String status) {
        this.playbackUrl = playbackUrl;
        this.mimeType = mimeType;
        this.status = status;
    }

    public static PlaybackInfo fromSourceItem(PayloadItem item) {
        return fromMediaItem(item.getPayload());
    }

    public static PlaybackInfo fromMediaItem(MediaItem2 item) {
        // The URL is the source id and the item's playback URL passed through concatNonEmpty.
        return new PlaybackInfo(
                StringUtil.concatNonEmpty(item.getSourceId(), item.getPlaybackUrl()),
                item.getPlaybackContentType(),
                item.getTranscodingStatus()
        );
    }

    public String getMimeType() {
        // A blank MIME type is reported as null rather than as the blank string.
        return hasMimeType() ? mimeType : null;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PlaybackInfo) {
            String objPlaybackUrl = ((PlaybackInfo) obj).getPlaybackUrl();
            if (playbackUrl == null) {
                return objPlaybackUrl == null;
            }
            return playbackUrl.equals(objPlaybackUrl);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: null URLs hash to 0 and equal URLs give equal hashes.
        return playbackUrl == null ? 0 : playbackUrl.hashCode();
    }

    public boolean isTranscoding() {
        // Status must not be null, or this throws NullPointerException; the same holds for
        // isPending.
        return status.equals("T");
    }

    public boolean isPending() {
        return status.equals("P");
    }

    public boolean hasMimeType() {
        return StringUtil.isNotBlank(mimeType);
    }

    @Override
    public String toString() {
        return "playbackurl: " + playbackUrl +
               " mime type: " + mimeType +
               " status: " + status;
    }
}
