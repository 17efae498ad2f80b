/*
 * Static helpers that fetch thumbnail bitmaps by URL and hand them to a ThumbnailBitmapView. They
 * skip the work when the URL is blank or the view's item token is no longer active.
 */
package com.gallavio.android.activities.view;

import android.graphics.Bitmap;

import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.BitmapUtils;
import com.gallavio.util.StringUtil;

public class ThumbnailLoader {

    public static void showThumbnail(
            ThumbnailBitmapView thumbnailView, ThumbnailView.ItemToken itemToken, String thumbnailUrl, String token) {

        if(StringUtil.isBlank(thumbnailUrl)) {
            return;
        }

        // A null token counts as active.
        if(itemToken != null && !itemToken.isActive()) {
            return;
        }

            // The download runs on the calling thread, and a null bitmap ends the call with
            // nothing shown. When displayBitmap reports false and token is not blank, token itself
            // is downloaded as a second URL and shown instead.
            final Bitmap bitmap = loadBitmap(thumbnailUrl);
            if(bitmap != null) {
                thumbnailView.showBitmap(bitmap, itemToken);
                boolean displayed = thumbnailView.displayBitmap(bitmap);
                if(!displayed) {
                    if(StringUtil.isBlank(token)) {
                        return;
                    }
                    final Bitmap secondaryBitmap = loadBitmap(token);
                    if(secondaryBitmap != null) {
                        thumbnailView.showBitmap(secondaryBitmap, itemToken);
                    }
                }
            }

    }

    public static void showItemThumbnail(ThumbnailBitmapView thumbnailView, ThumbnailView.ItemToken itemToken, CollectionItem item) {
        if(item == null) {
            return;
        }

        if(itemToken != null && !itemToken.isActive()) {
            return;
        }
        // No bitmap is fetched here; the view receives the item and the token.
        thumbnailView.attachItemHandle(item, itemToken);
    }

    public static Bitmap loadBitmap(String thumbnailUrl) {
        return BitmapUtils.INSTANCE.downloadBitmap(thumbnailUrl);
    }
}
