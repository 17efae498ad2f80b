/*
 * Decides whether a photo is too small or too elongated to keep. The stored width and height are
 * used unless both are zero, in which case the bounds are read from the file. The shorter side is
 * then checked against minSize, and the long-to-short ratio against maxAspectRatio.
 */
package app.media4;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

import java.util.Iterator;
import java.util.List;

public class PhotoSizeClassifier extends AbstractPhotoBookFilter {

    /**
     * Smallest allowed shorter side; any shorter side below it gets the photo removed.
     */
    private int minSize;
    /**
     * Upper limit of the longest-to-shortest side ratio; a ratio equal to it still passes.
     */
    private float maxAspectRatio;

    public PhotoSizeClassifier(int minSize, float maxAspectRatio) {
        this.minSize = minSize;
        this.maxAspectRatio = maxAspectRatio;
    }

    /**
     * Reads the image bounds from disk for file URIs; any other scheme yields (0, 0).
     */
    private Point readImageDimensions(final MediaItem mediaItem) {
        String path = mediaItem.getAssetUri().getPath();
        if ( "file".equals( mediaItem.getAssetUri().getScheme() )) {
            BitmapFactory.Options ops = new BitmapFactory.Options();
            // Bounds-only decode: fills outWidth and outHeight without allocating the bitmap.
            ops.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, ops);
            return new Point( ops.outWidth, ops.outHeight );
        }
        else {
            return new Point( 0, 0 );
        }
    }

    @Override
    protected void removeIfCurated(List<MediaItem> acceptableMediaItems, Iterator<MediaItem> iterator, MediaItem mediaItem, CurationInfo rtInfo) {
        if (shouldRemove(mediaItem, rtInfo)) {
            RtLog2.debug("RT-PhotoBook", "Removed item " + mediaItem.getAssetUri() + " - width=" + mediaItem.getWidth() + ", height : " + mediaItem.getHeight());
            // A removed item is appended to acceptableMediaItems and dropped through the caller's
            // iterator, which must currently be positioned on mediaItem.
            acceptableMediaItems.add(mediaItem);
            iterator.remove();
        }
    }

    @Override
    public boolean shouldRemove(MediaItem mediaItem, CurationInfo curationInfo)
    {
        try {
            int shortestSideLength;
            int longestSideLength;

            int mediaItemWidth = mediaItem.getWidth();
            int mediaItemHeight = mediaItem.getHeight();

            // Without known dimensions, read them from the asset on disk.
            if (mediaItemWidth == 0 && mediaItemHeight == 0) {
                Point imageActualSize = readImageDimensions( mediaItem );

                shortestSideLength = Math.min(imageActualSize.x, imageActualSize.y);
                longestSideLength = Math.max(imageActualSize.x, imageActualSize.y);
            }
            else {
                shortestSideLength = Math.min(mediaItem.getWidth(), mediaItem.getHeight());
                longestSideLength = Math.max(mediaItem.getWidth(), mediaItem.getHeight());
            }

            // Both sides zero means the size is unknown, so the photo is kept.
            if (shortestSideLength == 0 && longestSideLength == 0) {
                return false;
            } else if (shortestSideLength == 0 || shortestSideLength < minSize) {
                return true;
            } else {
                // Example: 300x1200 with minSize 200 and maxAspectRatio 3.0 passes the size check,
                // gives a ratio of 4.0 and is removed.
                float photoAspectRatio = (float) longestSideLength / shortestSideLength;
                return (photoAspectRatio > maxAspectRatio);
            }
        }
        catch (Exception e) {
            // Any failure keeps the photo rather than removing it.
            RtLog2.error( "RT-PhotoBook", "Error detecting photo size - ignoring photo. Error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public String getName() {
        return "SizeARClassifier";
    }
}
