/*
 * Video thumbnail on SelectableThumbnailView that names its layout and view ids, shows a video
 * item's duration, and picks a play image background by whether the item can be played. When an
 * item is attached, the base class handles it first. The duration and play image are then filled
 * in through runOnUi, but only while the item's token is still active. reset clears the duration
 * text before the base reset.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.source.media.SelectableThumbnailView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.collection.VideoItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.StringUtil;

/**
 * Thumbnail for video classes.
 */
public class VideoThumbnail extends SelectableThumbnailView {
    public VideoThumbnail(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwvideothumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 2131231030;
    }

    @Override
    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlaygallery;
    }

    /**
     * Items that are not a VideoItem are ignored, and missing views are skipped by the null
     * checks.
     */
    private void setItemInternal(CollectionItem item) {
        if(item instanceof VideoItem) {
            VideoItem videoItem = (VideoItem)item;

            int duration = videoItem.getDuration();

            // A duration of zero or less leaves the label as it was, which reset has already
            // blanked.
            if (duration > 0) {
                TextView durationView = findViewById(R.id.videothumbnail_lblduration);
                if (durationView != null) {
                    durationView.setText(StringUtil.formatDuration(duration));
                }
            }

            View playView = findViewById(R.id.videothumbnail_img_play);

            if (playView != null) {
                // The background drawable is chosen by isPlayable, one resource for each case.
                if (videoItem.isPlayable()) {
                    playView.setBackgroundResource(2131232594);
                } else {
                    playView.setBackgroundResource(2131232593);
                }
            }
        }
    }

    /**
     * A null token always applies the item, while an inactive token makes the late update a no-op.
     */
    private void applyItemIfActive(ThumbnailView.ItemToken token, CollectionItem item) {
        if (token != null && !token.isActive()) {
            return;
        }
        setItemInternal(item);
    }

    @Override
    public void reset() {
        // Cleared here because setItemInternal writes the label only for positive durations.
        TextView durationView = findViewById(R.id.videothumbnail_lblduration);
        if(durationView != null) {
            durationView.setText("");
        }

        super.reset();
    }

    @Override
    public void attachItemHandle(CollectionItem item,
                                 ThumbnailView.ItemToken token) {
        super.attachItemHandle(item, token);
        // The token is checked inside the runnable, when it runs rather than when attachItemHandle
        // is called.
        runOnUi(() -> applyItemIfActive(token, item));
    }
}
