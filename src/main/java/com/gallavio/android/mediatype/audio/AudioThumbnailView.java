/*
 * Renders an audio item as a grid thumbnail with optional title and artist labels and a fixed
 * image coloured by item size, built on the selectable thumbnail base. attachItemHandle registers
 * upload and download handlers on the MessageBus, then hands the label work to runOnUi together
 * with the item token, so an inactive token skips it. The layout and the fixed image come from the
 * resource ids returned below. Playback state changes are only forwarded to a
 * PlaybackIndicatorView.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.SelectableThumbnailView;
import com.gallavio.client.collection.AudioCollectionItem;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.util.StringUtil;

import app.bus.MessageBus;
import app.music.PlaybackIndicatorView;

import playback.PlaybackThumbnail;

/**
 * This view is used to display an audio item as a thumbnail.
 *
 */
public class AudioThumbnailView extends SelectableThumbnailView implements PlaybackThumbnail {

    private final PlaybackIndicatorView playStateHelper;

    public AudioThumbnailView(Activity activity) {
        super(activity);
        playStateHelper = new PlaybackIndicatorView(activity, this);
    }

    private void scheduleUpdate() {
        AudioThumbnailView view = this;
        runOnUi(() -> view.applyUpdate());
    }

    private void applyUpdate() {
    }

    /**
     * A null token always applies. An inactive token drops the update, so labels are written only
     * while the token given at attach is still active.
     */
    private void setItemIfReady(ItemToken token, CollectionItem item) {
        if (token != null && !token.isActive()) {
            return;
        }
        setItemInternal(item);
    }

    private void setItemInternal(CollectionItem collectionItem) {
        // Other item types leave the labels and the image colour unchanged.
        if (collectionItem instanceof AudioCollectionItem) {
            AudioCollectionItem audioCollectionItem = (AudioCollectionItem) collectionItem;
            String name = audioCollectionItem.getTitle();
            String artist = audioCollectionItem.getArtist();

            TextView labelTitle = (TextView)findViewById(R.id.musicthumbnail_lbltitle);
            // A blank title hides the label instead of showing an empty line; otherwise the
            // trimmed title is shown and shortened by ellipsizeText.
            if (StringUtil.isBlank(name)) {
                labelTitle.setVisibility(View.GONE);
            } else {
                labelTitle.setVisibility(View.VISIBLE);
                labelTitle.setText(name.trim());
                ellipsizeText(labelTitle);
            }

            TextView labelArtist = (TextView)findViewById(R.id.musicthumbnail_lblartist);
            // The artist label follows the same rule (blank hides it, otherwise the text is
            // trimmed) but is not ellipsized.
            if (StringUtil.isBlank(artist)) {
                labelArtist.setVisibility(View.GONE);
            } else {
                labelArtist.setVisibility(View.VISIBLE);
                labelArtist.setText(artist.trim());
            }
            
        	// Color the fixed image according to the item size
        	View imageView = (ImageView)findViewById(getThumbnailFixedImageResourceId());
        	AppInitializer initializer = AppInitializer.fromContext(getContext());
            // The colour depends only on the item size and is applied only when the fixed image id
            // is found in the layout.
            int availabilityColor = initializer.getStorage().getTrackIconColor(collectionItem.getSize());
            if (imageView != null) {
            	imageView.setBackgroundColor(availabilityColor);
            }            
        }
    }

    @Override
    public void attachItemHandle(CollectionItem collectionItem, ItemToken token) {
        super.attachItemHandle(collectionItem, token);
        // Both handlers are added on every attach, before the labels are queued.
        MessageBus.getInstance().addHandler(
                UploadTaskMessage.class, getUploadMessageListener());
        MessageBus.getInstance().addHandler(
                DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
        AudioThumbnailView view = this;
        runOnUi(() -> view.setItemIfReady(token, collectionItem));
        // refreshMarks runs right away, while the label update may still be pending.
        refreshMarks();
    }

    @Override
    public void markAsPreparing() {
        playStateHelper.onPreparing();
    }

    @Override
    public void markAsPlaying() {
        playStateHelper.onPlaying();
    }

    @Override
    public void markAsNonPlaying() {
        playStateHelper.onStopped();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        // This is the view that setItemInternal looks up and colours.
        return R.id.musicthumbnail_fixedimgthumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return -1;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        ImageView imageView = super.createImageView(activity);
        scheduleUpdate();
        
        return imageView;
    }
}
