/*
 * Renders an audio track as a list row: a title, an artist-and-album subtitle, a size-based colour
 * on the cover and preparing area, selection and highlight overlays, and an animated equalizer
 * while playing. createImageView inflates the row, caches its child views in fields and queues
 * attaching them through the activity. reset and every later update read those fields, so
 * createImageView must have run first. attachItemHandle computes the strings and colour on the
 * calling thread and hands only the view changes to runOnUi, together with the item token.
 * Playback callbacks go to the shared PlaybackIndicatorView, and the playing and stopped states
 * also drive the equalizer drawable.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.collection.AudioCollectionItem;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.localization.MessageResolver;
import app.music.PlaybackIndicatorView;
import app.thumbnail2.StateImageView;

import playback.PlaybackThumbnail;

public class AudioRowThumbnailView extends MediaBaseThumbnailView implements PlaybackThumbnail {

    /**
     * Receives each preparing, playing and stopped transition forwarded from the mark methods
     * below.
     */
    private final PlaybackIndicatorView playStateHelper;
    private ImageView coverImage;
    private ImageView equalizerImage;
    private FrameLayout preparingContainer;
    private TextView titleLabel;
    private TextView subtitleLabel;
    private View selectedOverlay;
    private View highlightedOverlay;
    private View selectedCheckmark;

    public AudioRowThumbnailView(Activity activity) {
        super(activity);
        playStateHelper = new PlaybackIndicatorView(getActivity(), this);
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.common_music;
    }

    /**
     * Runs through runOnUiThread from createImageView: it puts the inflated row under this view
     * and the marks state icon into its slot in the row.
     */
    private void attachRowViews(View rowView, FrameLayout stateContainer, StateImageView stateView) {
        addView(rowView);
        stateContainer.addView(stateView);
    }

    /**
     * Only the view changes are deferred; the text and colour are already final values computed by
     * attachItemHandle.
     */
    private void updateInfoLater(String title, String artist, int availabilityColor, ItemToken token) {
        AudioRowThumbnailView view = this;
        runOnUi(() -> view.applyDisplay(token, title, artist, availabilityColor));
    }

    @Override
    public void reset() {
        // Clears both labels so the row shows no text from its previous item until the next update
        // applies.
        titleLabel.setText("");
        subtitleLabel.setText("");
        super.reset();
    }

    private void applyDisplay(ItemToken token, String title, String artist, int availabilityColor) {
        // A null token always applies; a token that reports inactive makes the whole update a
        // no-op, leaving the current labels and colour in place.
        if (token != null && !token.isActive()) {
            return;
        }
        titleLabel.setText(title);
        subtitleLabel.setText(artist);
        // The same colour fills the preparing container and tints the audio_color_indicator layer
        // of the cover background with SRC_IN. The cover background must therefore be a
        // LayerDrawable with that layer id, or the cast or the lookup fails.
        preparingContainer.setBackgroundColor(availabilityColor);
        ((LayerDrawable) coverImage.getBackground()).findDrawableByLayerId(R.id.audio_color_indicator).setColorFilter(availabilityColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void attachItemHandle(CollectionItem collectionItem, ItemToken token) {
        super.attachItemHandle(collectionItem, token);
        // Items that are not AudioCollectionItem get only the base attach: no labels, no colour
        // and no mark refresh.
        if (collectionItem instanceof AudioCollectionItem) {
            AudioCollectionItem audioCollectionItem = (AudioCollectionItem) collectionItem;
            String artist = audioCollectionItem.getArtist();
            String title = audioCollectionItem.getTitle();
            String album = audioCollectionItem.getAlbum();
            AppInitializer initializer = AppInitializer.fromContext(getContext());
            MessageResolver localization = initializer.getLocalization();
            // The colour comes from storage and depends only on the item size.
            int availabilityColor = initializer.getStorage().getTrackIconColor(collectionItem.getSize());
            // A blank artist is replaced by the localized musicview_unknown_artist text before the
            // subtitle is built.
            if (StringUtil.isBlank(artist)) {
                artist = localization.getString("musicview_unknown_artist");
            }
            // Example: artist "Nina" with album "Live" gives "Nina (Live)"; a blank album gives
            // just "Nina".
            String subtitle = StringUtil.isNotBlank(album) ? artist + " (" + album + ")" : artist;
            updateInfoLater(title, subtitle, availabilityColor, token);
            refreshMarks();
        }
    }

    @Override
    public void showBitmap(ItemToken token) {

    }

    @Override
    public void markAsPreparing() {
        Logger.trace("AudioRowThumbnailView", "markAsPreparing");
        playStateHelper.onPreparing();
    }

    @Override
    public void markAsPlaying() {
        Logger.trace("AudioRowThumbnailView", "markAsPlaying");
        playStateHelper.onPlaying();

        // equalizerImage comes from findViewById and is null when the layout lacks that id; in
        // that case only the indicator is updated.
        if (equalizerImage != null) {
            AnimationDrawable equalizerAnimation = (AnimationDrawable) equalizerImage.getDrawable();
            // On the first play the image holds no drawable, so the animation is loaded from
            // resources. Later plays reuse the drawable already set.
            if (equalizerAnimation == null) {
                equalizerAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.equalizer_animation);
            }
            equalizerImage.setImageDrawable(equalizerAnimation);
            equalizerAnimation.start();
        }
    }

    @Override
    public void markAsNonPlaying() {
        Logger.trace("AudioRowThumbnailView", "markAsNonPlaying");
        playStateHelper.onStopped();
        // The instanceof check also rejects a null drawable, as on a row that has never played.
        if (equalizerImage != null && equalizerImage.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) equalizerImage.getDrawable()).stop();
        }
        showBitmap(null);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        AudioRowThumbnailView view = this;
        runOnUi(() -> view.setHighlightedState(highlighted));
    }
    private void setHighlightedState(boolean h) {
        // The highlight overlay shows only when highlighting is requested and isMarked() is false;
        // every other case hides it.
        if (!isMarked() && h) {
            highlightedOverlay.setVisibility(View.VISIBLE);
        } else {
            highlightedOverlay.setVisibility(View.GONE);
        }
    }
    @Override
    public void setItemSelected(boolean selected) {
        AudioRowThumbnailView view = this;
        runOnUi(() -> view.setSelectedState(selected));
    }
    private void setSelectedState(boolean s) {
        // The base selection state is updated first, then the overlay and the checkmark both
        // follow the same flag.
        super.setItemSelected(s);
        selectedOverlay.setVisibility(s ? View.VISIBLE : View.GONE);
        selectedCheckmark.setVisibility(s ? View.VISIBLE : View.GONE);
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        FrameLayout stateContainer;
        // Inflated with no parent; it becomes a child of this view only when the queued
        // attachRowViews runs.
        View rowView = inflater.inflate(R.layout.vwmusictrack, null);

        subtitleLabel = rowView.findViewById(R.id.two_lines_row_lbl_subtitle);
        titleLabel = rowView.findViewById(R.id.two_lines_row_lbl_title);
        selectedOverlay = rowView.findViewById(R.id.rowlayout_overlay_selected);
        highlightedOverlay = rowView.findViewById(R.id.rowlayout_overlay_highlighted);
        selectedCheckmark = rowView.findViewById(R.id.rowlayout_selected_checkmark);
        coverImage = rowView.findViewById(R.id.musictrack_imgcover);
        equalizerImage = rowView.findViewById(R.id.musictrack_imgequalizer);
        preparingContainer = rowView.findViewById(R.id.musictrack_imgpreparing);
        stateContainer = rowView.findViewById(R.id.musictrack_state_icon);

        // The state icon is created here but added to musictrack_state_icon only inside the queued
        // attach.
        StateImageView s = marks.createView(activity);
        s.setImageResource(R.drawable.all_layers_centered);
        AudioRowThumbnailView view = this;
        activity.runOnUiThread(() -> view.attachRowViews(rowView, stateContainer, s));

        setOnTouchListener(new ThumbnailTouchListener());
        // The cover returned here is the same view whose background applyDisplay tints.
        return coverImage;
    }
}
