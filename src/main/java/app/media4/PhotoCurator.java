/*
 * Scores photos and then ranks them. curate walks at most the first 101 items and skips those
 * already curated. For each remaining item it loads the photo from its file, or else its artwork,
 * runs the image quality scorer and applies the scores. It then ranks the whole list, saves only
 * the newly scored items and reports progress to an optional listener before each item; a failure
 * in ranking or saving may be retried once.
 */
package app.media4;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoCurator {

    private Ranker ranker;
    private ProgressListener progressListener;

    public PhotoCurator(Ranker ranker, ProgressListener progressListener) {
        this.ranker = ranker;
        this.progressListener = progressListener;
    }

    private float progressFraction(int position, int count) {
        // The denominator is capped at 100 and the result at 1.0: with 250 items, position 50
        // gives 0.5 and position 101 gives 1.0.
        return (float) Math.min((float) position / Math.min(count, 100), 1.0);
    }

    private Bitmap loadArtwork(MediaItem item) throws IOException {
        ImageRequestOptions options = new ImageRequestOptions();
        options.setQuality(5);
        options.setOrientation(0);
        options.setSampleSize(1);
        options.setKeepAspect(false);
        DecodedImage artwork;
        // Items whose device mask has any bit of 0x8403 may load artwork synchronously at 512x512;
        // others only use an image already cached, so the result can be null.
        if ((item.getDeviceTypeMask() & 0x8403) != 0) {
            artwork = ImageManager.getInstance().loadSync(
                    item.getArtworkURL(), 512, 512, 1, options);
        } else {
            artwork = ImageManager.getInstance().getCachedImage(
                    item.getArtworkURL(), 512, 512, 1);
        }
        if (artwork != null) {
            return artwork.getBitmap();
        }
        return null;
    }

    private void logTiming(String message, long duration1, long duration2, ImageQualityScorer scorer) {
        RtLog2.debug("RP-PhotoCuration", message + "--------------");
        RtLog2.debug("RP-PhotoCuration", "Duration: " + (duration2 - duration1));
        RtLog2.debug("RP-PhotoCuration", scorer.toString());
        RtLog2.debug("RP-PhotoCuration", "---------------------------------");
    }

    private boolean curateItem(MediaItem item, ContentResolver resolver) throws IOException {
        // A null match makes curateItem return false, so the item is neither scored nor saved.
        item = item.withDeviceMatch();
        if (item == null) {
            return false;
        }
        // Timing covers bitmap loading and scoring, and is logged only when level 3 is loggable
        // for the tag.
        long duration1 = System.currentTimeMillis();
        Bitmap fileBitmap = loadFileBitmap(item, resolver);
        if (fileBitmap == null) {
            fileBitmap = loadArtwork(item);
        }
        if (fileBitmap == null) {
            return false;
        }
        ImageQualityScorer scorer = new ImageQualityScorer(fileBitmap);
        item.applyCuration(scorer.computeScores());
        long duration2 = System.currentTimeMillis();
        if (RtLog2.isLoggable("RP-PhotoCuration", 3)) {
            logTiming(item.getFileName(), duration1, duration2, scorer);
        }
        return true;
    }

    private Bitmap loadFileBitmap(MediaItem item, ContentResolver resolver) {
        try {
            String scheme = item.getAssetUrl().getScheme();
            item.getAssetUrl().getPath();
            // Only file URIs are read directly. Any other scheme, or any exception such as a
            // missing scheme, yields null, so the caller falls back to artwork.
            if (!scheme.equals("file")) {
                return null;
            }
            BitmapLoader2 loader = new BitmapLoader2(true, false);
            return loader.loadBitmap(
                    Uri.parse(item.getAssetUrl().toString()), resolver);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void reportProgress(int position, int count) {
        if (progressListener == null) return;
        float progress = progressFraction(position, count);
        progressListener.onProgress(progress);
    }

    public Ranker.RankResult curate(List<MediaItem> items, boolean retry, ContentResolver resolver) {
        List<MediaItem> itemsToSave = new ArrayList<>();
        int i = 0;
        for (MediaItem item : items) {
            reportProgress(i, items.size());
            // The count is checked before incrementing, so indices 0 through 100 are handled and
            // the loop stops at the 102nd item, after reporting progress for it.
            if (i++ > 100) break;
            if (item.isCurated()) continue;
            try {
                boolean curated = curateItem(item, resolver);
                if (curated) {
                    itemsToSave.add(item);
                }
            } catch (Exception e) {
                RtLog2.errorWithCause("RP-PhotoCuration", e.getMessage(), e);
            }
        }
        try {
            // Ranks every item, including those past the cap or not scored in this call.
            Ranker.RankResult rankResult = ranker.rank(items);
            if (itemsToSave.size() > 0) {
                MediaLibrary.getInstance().saveEntities(itemsToSave, null);
            }
            return rankResult;
        } catch (Exception e) {
            // The retry clears flag bit 0x1000 on every item and recurses with retry false, so at
            // most two attempts are made. The final fallback returns the items in their current
            // order with empty below-threshold and extras lists.
            if (retry) {
                RtLog2.errorWithCause("RP-PhotoCuration", "Retrying curation because of the following exception: ", e);
                for (MediaItem item : items) {
                    item.setFlags(item.getFlags() & ~0x1000);
                }
                return curate(items, /*retry*/false, resolver);
            } else {
                return new Ranker.RankResult(items, new ArrayList<MediaItem>(), new ArrayList<MediaItem>());
            }
        }
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }
}
