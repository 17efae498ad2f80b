/*
 * Picks a random picture from a MetadataSource's metadata and applies a bitmap as wallpaper.
 * fetchBitmap checks that the metadata has a picture list and a server URL, then joins the server
 * URL with a randomly chosen picture's view URL. It loads that URL through the ImageLoader,
 * logging and returning null at each point where it fails. setWallpaper is separate and takes its
 * bitmap as an argument.
 */
package app.lockscreen;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import app.media.MetadataSource;

import com.gallavio.domain.service.ImageLoadOptions;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.media.model.MetadataResponse;
import com.gallavio.media.model.PictureMetadata;
import com.gallavio.util.Logger;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

public class LockScreenUpdater {
    private ImageLoader imageLoader;
    private MetadataSource metadataSource;
    private Context context;

    public LockScreenUpdater(Context context, MetadataSource metadataSource, ImageLoader loader) {
        this.context = context;
        this.imageLoader = loader;
        this.metadataSource = metadataSource;
    }

    private String pickRandomPictureUrl(MetadataResponse metadataResponse) {
        List<PictureMetadata> pictures = metadataResponse.getPicture();
        if (pictures.isEmpty()) {
            // An empty list yields an empty URL, which fetchBitmap treats as nothing to load.
            return "";
        }
        Random random = new SecureRandom();
        // nextInt(size) gives an index from 0 to size - 1, so 0 to 2 for three pictures, and the
        // two URL parts are joined with no separator added.
        return metadataResponse.getMediaServerUrl() + pictures.get(random.nextInt(pictures.size())).getViewurl();
    }

    private static String noPicturesMessage() { return "null mediaserverurl or pictures"; }
    private static String emptyUrlMessage() { return "Empty random favorite picture url"; }
    private static String networkFailureMessage() { return "Failed to load image from network"; }

    public Bitmap fetchBitmap() {
        MetadataResponse metadataResponse = metadataSource.getMetadata();
        // The metadata itself is dereferenced first, so getMetadata must not return null.
        if (metadataResponse.getPicture() == null || metadataResponse.getMediaServerUrl() == null) {
            Logger.errorWith("LockScreenUpdater", LockScreenUpdater::noPicturesMessage);
            return null;
        }
        String url = pickRandomPictureUrl(metadataResponse);
        if (url.isEmpty()) {
            Logger.debugWith("LockScreenUpdater", LockScreenUpdater::emptyUrlMessage);
            return null;
        }
        try {
            // blockingGet waits for the load result here, and anything it throws is logged and
            // becomes null.
            return imageLoader.loadBitmap(url, ImageLoadOptions.defaults()).blockingGet();
        } catch (Throwable throwable) {
            Logger.errorWithCause("LockScreenUpdater", LockScreenUpdater::networkFailureMessage, throwable);
            return null;
        }
    }

    private static String emptyMessage() { return ""; }

    public void setWallpaper(Bitmap bitmap) {
        try {
            // From API 24, the four-argument setBitmap with FLAG_LOCK targets only the lock
            // screen, a null crop hint uses the whole bitmap, and true allows backup. Older
            // releases lack that overload and set the general wallpaper.
            if (Build.VERSION.SDK_INT >= 24) {
                WallpaperManager.getInstance(context).setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
            } else {
                WallpaperManager.getInstance(context).setBitmap(bitmap);
            }
        } catch (IOException e) {
            Logger.errorWithCause("LockScreenUpdater", LockScreenUpdater::emptyMessage, e);
        }
    }

}
