/*
 * Static helpers for sharing: a placeholder bitmap decoded once and then cached for the process,
 * and a bit test on an entity's share state.
 */
package app.media4;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.ApplicationState;

import app.resources.DrawableIds;

public final class ShareIconUtils {

    // Holds the placeholder bitmap
    private static Bitmap placeholderBitmap;

    /**
     * The resource is decoded on the first call only, and later calls return the same Bitmap
     * object.
     */
    public static Bitmap getPlaceholderBitmap() {
        if (placeholderBitmap == null) {
            Resources resources = ApplicationState.getInstance().getResources();
            placeholderBitmap = BitmapFactory.decodeResource(resources, DrawableIds.share_placeholder);
        }
        return placeholderBitmap;
    }
    // Checks if the share is active
    public static boolean isShareActive(MediaEntity mediaEntity) {
        int shareState = mediaEntity.getShareState();
        // Active means bit value 4 is set and bit value 1 is clear. For example, states 4 and 6
        // give true, while 5 and 0 give false.
        return (shareState & 4) != 0 && (shareState & 1) == 0;
    }
}
