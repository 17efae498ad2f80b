/*
 * Switches a playback indicator among not-playing, playing and preparing looks by toggling the
 * visibility of tagged child views under rootView. The public on* methods post the matching show*
 * method to the activity's UI thread, so callers on any thread can report state changes. Each
 * show* method re-resolves its views through loadViews first, so the fields always reflect the
 * current view tree.
 */
package app.music;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ethiotelecom.androidsync.R;

public class PlaybackIndicatorView {

    private final Activity activity;
    private final View rootView;
    private ImageView nonPlayingImage;
    private ImageView playingImage;
    private ImageView preparingBackground;
    private ImageView preparingImage;
    private FrameLayout preparingFrame;

    public PlaybackIndicatorView(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    private View findViewByTag(String tag) {
        return rootView.findViewWithTag(tag);
    }

    /**
     * Views are found by tag, not by id. Only preparingBackground is null-checked, so the layout
     * must provide the other four tags or a show* method throws. The playing image and preparing
     * background copy the non-playing image's background, so all three states sit on the same
     * backdrop.
     */
    private void loadViews() {
        nonPlayingImage = (ImageView) findViewByTag("imageViewForNonPlaying");

        playingImage = (ImageView) findViewByTag("imageViewForPlaying");
        playingImage.setBackgroundDrawable(nonPlayingImage.getBackground());

        preparingFrame = (FrameLayout) findViewByTag("frameLayoutForPreparing");
        preparingImage = (ImageView) findViewByTag("imageViewForPreparing");
        preparingBackground = (ImageView) findViewByTag("imageViewBackgroundForPreparing");
        if (preparingBackground != null) {
            preparingBackground.setBackgroundDrawable(nonPlayingImage.getBackground());
        }
    }

    private void showNonPlaying() {
        loadViews();

        playingImage.setVisibility(View.INVISIBLE);
        preparingFrame.setVisibility(View.INVISIBLE);

        nonPlayingImage.setVisibility(View.VISIBLE);
    }

    private void showPlaying() {
        loadViews();

        preparingFrame.setVisibility(View.INVISIBLE);
        nonPlayingImage.setVisibility(View.INVISIBLE);

        playingImage.setVisibility(View.VISIBLE);
        // The cast requires the playing image's drawable to be an AnimationDrawable or null. When
        // it is null, the image is shown without starting a frame animation.
        AnimationDrawable drawable = (AnimationDrawable) playingImage.getDrawable();
        if (drawable != null) {
            drawable.start();
        }
    }

    private void showPreparing() {
        loadViews();

        nonPlayingImage.setVisibility(View.INVISIBLE);
        playingImage.setVisibility(View.INVISIBLE);
        preparingFrame.setVisibility(View.VISIBLE);

        // A fresh spinning animation is loaded and attached to the preparing image each time this
        // state is shown.
        Animation a = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.spinning);
        preparingImage.setAnimation(a);
    }

    public void onPreparing() {
        activity.runOnUiThread(this::showPreparing);
    }

    public void onPlaying() {
        activity.runOnUiThread(this::showPlaying);
    }

    public void onStopped() {
        activity.runOnUiThread(this::showNonPlaying);
    }
}
