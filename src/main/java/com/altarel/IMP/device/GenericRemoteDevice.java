/*
 * Lets the library hold URLs that an SDK host publishes as if they were its own. toGenericUrl
 * packs a URL's full spec into the path of a gendev URL, and acceptsUrl claims every URL with that
 * scheme. createStream and fetchItem both turn such a URL back into a real one with
 * encodeRemoteUrl before handing it on. The device supports no entity type and no photo, video or
 * audio item of its own.
 */
package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.util.URL;

import java.util.HashMap;

import app.media4.AppConfigHolder;
import app.media4.ImageRequest;
import app.media4.PathEncoder;
import app.media4.UrlDecoder;

/**
 * Media that an SDK host publishes by URL. Its URLs are kept in the library as "gendev" URLs that
 * carry the encoded original in their path.
 */
public class GenericRemoteDevice extends Device {

    public GenericRemoteDevice(Context context) {
        // This string is the same one toGenericUrl writes as the host of every gendev URL.
        super(context, 8, "GENERIC_REMOTE_DEV", "Remote", 0);
    }

    public static URL toGenericUrl(URL url) {
        return new URL("gendev", "GENERIC_REMOTE_DEV", PathEncoder.encode(url.getSpec()));
    }

    public static URL encodeRemoteUrl(URL url) {
        // Rebuilds a URL from the decoded path alone, so the gendev scheme and host are dropped.
        return new URL(UrlDecoder.decode(url.getPath()));
    }

    /**
     * The items published here are the host's, served by the app's server (AppConfig.onMediaItemPublished).
     */
    @Override
    public String getUrlText() {
        // Shows the host of the app's configured base URL, not the host of any published URL.
        return new URL(AppConfigHolder.getAppConfig().getBaseUrl()).getHost();
    }

    @Override
    public boolean acceptsUrl(URL url) {
        return "gendev".equals(url.getScheme());
    }

    @Override
    public boolean supportsEntityType(MediaEntity entity) {
        return false;
    }

    @Override
    protected boolean supportsPhoto(MediaItem item) {
        return false;
    }

    @Override
    protected boolean supportsVideo(MediaItem item) {
        return false;
    }

    @Override
    protected boolean supportsAudio(MediaItem item) {
        return false;
    }

    @Override
    public ImageRequest createStream(URL url, int width, int height, boolean aspectFit) {
        // Width, height and aspectFit do not change the request, which always targets the decoded
        // URL.
        return new ImageRequest(encodeRemoteUrl(url), 0, true);
    }

    @Override
    public void fetchItem(MediaItem item, int priority, HashMap<MediaProperty, Object> options, boolean refresh, ItemResultCallback callback) {
        HashMap<MediaProperty, Object> results = new HashMap<>(1);
        // The decoded asset URL is the only property reported, whatever the priority, options and
        // refresh arguments are.
        results.put(MediaItem.assetUrl, encodeRemoteUrl(item.getAssetUrl()));
        callback.onResult(this, results, false, null);
    }
}
