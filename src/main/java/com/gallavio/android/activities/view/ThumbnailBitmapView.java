/*
 * Thumbnail view that also accepts bitmaps; ThumbnailLoader shows a bitmap, then loads a fallback
 * when displayBitmap returns false.
 */
package com.gallavio.android.activities.view;

import android.graphics.Bitmap;

import com.gallavio.client.ui.view.ThumbnailView;

public interface ThumbnailBitmapView extends ThumbnailView {

    void setThumbnail(Bitmap thumbnail, boolean fromCache, ItemToken token);

    boolean displayBitmap(Bitmap bitmap);

    void showBitmap(Bitmap bitmap, ItemToken token);
}
