/*
 * Shows a featured-track tile: square artwork with an overlay, animated GIF and progress spinner
 * stacked over it, a one-line title and artist subtitle beside it, and an action button that
 * slides in from the right edge. bindMediaEntity fills the artwork and text from a MediaItem.
 * setAudioState switches which artwork layers are visible and can flag a pending button animation,
 * which the next onLayoutContent pass starts as a show or a hide depending on isSelected(). The
 * animators drive buttonAddOffset through its setter and request a layout on every frame, so
 * layout places the button at right minus that offset. Dimensions live in static fields loaded
 * once and shared by all instances.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import app.media4.CompletionCallback;
import app.media4.GifView;
import app.media4.PlaceholderBitmaps;

public final class RealTimesFeaturedTrackView extends MediaTile implements View.OnClickListener, CompletionCallback {
    /**
     * Width from computeButtonWidth, cached per instance; zero means it has not been computed yet.
     */
    private int cachedButtonWidth = 0;

    /**
     * Static guard: the first constructor call loads the shared dimensions, and later instances
     * reuse them without reading resources again.
     */
    private static boolean resourcesLoaded;

    private static int placeholderColor;
    private static int iconSize;
    private static int artworkPadding;
    private static int overlayColor;
    private static int artworkMargin;
    private static int gifSize;
    private static int progressPadding;
    private static int titleTopMargin;
    private static int titleStartMargin;
    private static int buttonEndMargin;
    private static int subtitleSpacing;
    private static int minButtonWidth;

    /**
     * Paint used only by drawBackground for the pressed tint.
     */
    private Paint tintPaint;

    private ImageView artworkView;
    private View overlayView;
    private TextView titleView;
    private TextView subtitleView;
    private Button actionButton;
    private GifView gifView;
    private ProgressBar progressBar;

    /**
     * Set by bindMediaEntity; when false, measurement skips the matching text view.
     */
    private boolean hasTitle;
    private boolean hasSubtitle;
    /**
     * Set on ACTION_DOWN and cleared by drawBackground after it paints the tint once.
     */
    private boolean pressed;
    private boolean showPremiumBadge;
    /**
     * Request from setAudioState for the next layout pass to start a show or hide animation;
     * cleared once one starts.
     */
    private boolean buttonAnimationPending;
    /**
     * True between animator start and end or cancel; layout checks it so it does not overwrite the
     * offset the animator is driving.
     */
    private boolean isButtonAnimating;

    /**
     * How many pixels of the button currently show in from the right edge: 0 when hidden, the full
     * button width when fully shown.
     */
    private int buttonAddOffset;

    private RealTimesFeaturedTrackViewAudioState audioState = RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED;

    public RealTimesFeaturedTrackView(Context context) {
        super(context);

        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        // Loaded before any child is configured, because the progress bar padding below reads a
        // static value.
        if (!resourcesLoaded) {
            loadResources(res, metrics, context);
            resourcesLoaded = true;
        }

        tintPaint = new Paint(Paint.DITHER_FLAG);

        artworkView = new ImageView(context);
        artworkView.setContentMode(2);
        addView(artworkView);

        overlayView = new View(context);
        overlayView.setBackgroundColor(RealTimesFeaturedTrackView.overlayColor);
        // Hidden until setAudioState moves to a playing, paused or preparing state.
        overlayView.setVisibility(View.GONE);
        addView(overlayView);

        titleView = new TextView(context);
        titleView.setSingleLine();
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(DimenIds.titleTextSize));
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(res.getColor(ColorIds.titleTextColor));
        addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setSingleLine();
        // Uses the title text size, so title and subtitle render at the same size.
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(DimenIds.titleTextSize));
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextColor(res.getColor(ColorIds.subtitleTextColor));
        addView(subtitleView);

        actionButton = new Button(context);
        actionButton.setBackgroundResource(DrawableIds.buttonBackground);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(DimenIds.buttonTextSize));
        actionButton.setTextColor(res.getColor(ColorIds.buttonTextColor));
        actionButton.setText(ResourceIds2.buttonLabel);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setOnClickListener(this);
        actionButton.setMaxLines(1);
        // Starts GONE; layout or the show animation makes it visible once the tile is selected.
        actionButton.setVisibility(View.GONE);
        addView(actionButton);

        gifView = new GifView(context);
        gifView.setMovieGifResource(DrawableIds.gifDrawable);
        gifView.setVisibility(View.GONE);
        addView(gifView);

        progressBar = new ProgressBar(context);
        progressBar.setPadding(progressPadding, progressPadding, progressPadding, progressPadding);
        progressBar.setVisibility(View.GONE);
        addView(progressBar);
    }

    /**
     * Overwrites every shared dimension, so calling it again affects all existing and future
     * tiles.
     */
    public static void loadResources(Resources res, DisplayMetrics metrics, Context context) {
        placeholderColor = PlaceholderBitmaps.getShadowColor();
        iconSize = res.getDimensionPixelSize(DimenIds.iconSize);
        artworkPadding = res.getDimensionPixelSize(DimenIds.artworkPadding);
        overlayColor = ResourcesCompat.getColor(context.getResources(), ColorIds.overlayColor, context.getTheme());
        artworkMargin = res.getDimensionPixelSize(DimenIds.artworkMargin);
        gifSize = res.getDimensionPixelSize(DimenIds.gifSize);
        progressPadding = res.getDimensionPixelSize(DimenIds.progressPadding);
        titleTopMargin = res.getDimensionPixelSize(DimenIds.titleTopMargin);
        titleStartMargin = res.getDimensionPixelSize(DimenIds.titleStartMargin);
        buttonEndMargin = res.getDimensionPixelSize(DimenIds.buttonEndMargin);
        subtitleSpacing = res.getDimensionPixelSize(DimenIds.subtitleSpacing);
        minButtonWidth = res.getDimensionPixelSize(DimenIds.minButtonWidth);
    }

    /**
     * Animates buttonAddOffset from startOffset to endOffset over 330 ms. ObjectAnimator reaches
     * the field through the setter named after "buttonAddOffset", and each frame requests a layout
     * so onLayoutContent repositions the button. The button becomes visible at the start, so it is
     * drawn while it slides in.
     */
    private void animateButtonShow(int startOffset, int endOffset) {
        actionButton.clearAnimation();
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "buttonAddOffset", startOffset, endOffset);
        animator.setDuration(330);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                actionButton.setVisibility(View.VISIBLE);
                isButtonAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // One last layout after isButtonAnimating is cleared, so the selected branch of
                // onLayoutContent pins the offset at the full width.
                isButtonAnimating = false;
                requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Only clears the flag; the next layout pass then places the button without the
                // animator.
                isButtonAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                requestLayout();
            }
        });
        animator.start();
    }

    /**
     * Mirror of animateButtonShow. The button stays visible while it slides out and becomes GONE
     * only when the animation ends.
     */
    private void animateButtonHide(int startOffset, int endOffset) {
        actionButton.clearAnimation();
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "buttonAddOffset", startOffset, endOffset);
        animator.setDuration(330);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isButtonAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isButtonAnimating = false;
                // Once GONE, measurement and layout stop taking the button's width away from the
                // text area.
                actionButton.setVisibility(View.GONE);
                requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isButtonAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                requestLayout();
            }
        });
        animator.start();
    }

    /**
     * True for paused, playing and preparing; false for deselecting and not-selected.
     * setAudioState calls it before replacing the state to spot a move into an active state.
     */
    private boolean isAudioActive() {
        return audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED ||
                audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING ||
                audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING;
    }

    /**
     * Measures the upper-cased label with the button's text size. The width is 6/5 of the text
     * width plus a horizontal allowance, floored at minButtonWidth. For example, text 100 px wide
     * and 20 px tall with 32 px total padding gives an allowance of max(32, 40) = 40, so the width
     * is 120 + 40 = 160.
     */
    private int computeButtonWidth() {
        if (cachedButtonWidth == 0) {
            Paint paint = actionButton.getPaint();
            paint.setTextSize(actionButton.getTextSize());
            String text = getContext().getResources().getString(ResourceIds2.buttonLabel)
                    .toUpperCase();
            Rect textBounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // Takes the larger of the advance width and the glyph bounds, rounded up, so the label
            // is not clipped.
            int textWidth = Math.max((int) Math.ceil(paint.measureText(text)), textBounds.width());
            // Twice the glyph height, which becomes the horizontal allowance when it exceeds the
            // button's left plus right padding.
            int textHeight = textBounds.height() * 2;
            int horizontalSpace = Math.max(actionButton.getPaddingLeft() + actionButton.getPaddingRight(),
                    textHeight);
            int width = (textWidth * 6) / 5 + horizontalSpace;
            width = Math.max(width, minButtonWidth);
            cachedButtonWidth = width;
        }

        return cachedButtonWidth;
    }

    /**
     * Non-transparent only while pressed, which is the only case where drawBackground paints.
     */
    private int getCurrentTintColor() {
        // Add alpha black to darken
        return pressed ? 0x10000000 : Color.TRANSPARENT;
    }

    /**
     * The tint covers the whole tile from its own origin.
     */
    private Rect getCurrentTintRect() {
        int width = getWidth();
        int height = getHeight();
        return new Rect(0, 0, width, height);
    }

    /**
     * Every touch position maps to the same part, whatever x and y are.
     */
    @Override
    protected int getPartAt(float x, float y) {
        return 3;
    }

    @Override
    protected void onMeasureContent(int widthMeasureSpec, int heightMeasureSpec) {
        // First denote that height isn't needed
        int unspecifiedHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // Compute the height of the artwork based off the height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Default artwork side is the icon plus padding on both sides, e.g. 48 + 2 × 8 = 64; an
        // EXACTLY height spec replaces it.
        int artworkHeight = iconSize + artworkPadding * 2;
        if (heightMode == MeasureSpec.EXACTLY) {
            artworkHeight = height;
        }
        int artworkHeightSpec = MeasureSpec.makeMeasureSpec(artworkHeight, MeasureSpec.EXACTLY);

        // Measure artwork, with spare height above and below
        artworkView.measure(artworkHeightSpec, artworkHeightSpec);
        // Width taken by the artwork plus its margin on each side, which is subtracted from the
        // text width below.
        int artworkHorizontalSpace = artworkView.getMeasuredWidth() + 2 * artworkMargin;

        // Now handle if the gif is visible / measure it
        if (gifView.getVisibility() == View.VISIBLE) {
            // The GIF is square, at the smaller of the icon size and the GIF dimension.
            int gifHeight = Math.min(iconSize, gifSize);
            int gifHeightSpec = MeasureSpec.makeMeasureSpec(gifHeight, MeasureSpec.EXACTLY);
            gifView.measure(gifHeightSpec, gifHeightSpec);
        }


        // Now handle if the progress bar is visible / measure it
        if (progressBar.getVisibility() == View.VISIBLE) {
            int progressBarHeight = Math.min(iconSize, 0);
            int progressBarHeightSpec = MeasureSpec.makeMeasureSpec(progressBarHeight, MeasureSpec.EXACTLY);
            progressBar.measure(progressBarHeightSpec, progressBarHeightSpec);
        }

        // Handle action button
        int buttonWidth = computeButtonWidth();
        int buttonWidthSpec = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY);
        // Measured even while GONE, so layout can read its width to run the slide animations.
        actionButton.measure(buttonWidthSpec, artworkHeightSpec);

        // Measure title / subtitle widths
        int textWidth = width - artworkHorizontalSpace - buttonEndMargin;
        // Example: width 400, artwork space 64 + 2 × 8 = 80 and end margin 16 leave 304 for text,
        // or 144 when a 160 px button is visible.
        if (actionButton.getVisibility() == View.VISIBLE) {
            textWidth -= actionButton.getMeasuredWidth();
        }
        // Clamped so a very narrow tile cannot produce a negative EXACTLY spec.
        textWidth = Math.max(textWidth, 0);
        int textSpec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY);
        if (hasTitle) {
            titleView.measure(textSpec, unspecifiedHeightSpec);
        }
        if (hasSubtitle) {
            subtitleView.measure(textSpec, unspecifiedHeightSpec);
        }

        // Force width
        height = artworkView.getMeasuredHeight();
        // Tile height comes from the artwork alone, so long text never makes the tile taller.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayoutContent(int left, int top, int right, int bottom) {
        // Some common calculations
        int artworkAndTextSpacing = artworkPadding;
        int verticalPadding = artworkPadding;
        // Square artwork side: bottom less the padding above and below, clamped at 0; bottom 64
        // with padding 8 gives 48.
        int artworkSize = Math.max(bottom - 2 * verticalPadding, 0);
        // The text starts after the artwork plus the spacing counted twice.
        int textLeft = left + artworkSize + 2 * artworkAndTextSpacing;
        int buttonWidth = actionButton.getMeasuredWidth();
        int textRight = Math.max(right - buttonEndMargin, 0);
        // The button's width is removed only while it is visible, matching the measurement pass.
        if (actionButton.getVisibility() == View.VISIBLE) {
            textRight -= buttonWidth;
        }
        int textTop = top + titleTopMargin;
        int titleHeight = titleView.getMeasuredHeight();


        // Layout artwork
        artworkView.layout(left + artworkMargin, top + verticalPadding,
                left + artworkMargin + artworkSize, top + verticalPadding + artworkSize);
        // The overlay, GIF and spinner use the artwork's rectangle, so they sit exactly on top of
        // it.
        if (overlayView.getVisibility() == View.VISIBLE) {
            overlayView.layout(left + artworkMargin, top + verticalPadding,
                    left + artworkMargin + artworkSize, top + verticalPadding + artworkSize);
        }
        if (gifView.getVisibility() == View.VISIBLE) {
            gifView.layout(left + artworkMargin, top + verticalPadding,
                    left + artworkMargin + artworkSize, top + verticalPadding + artworkSize);
        }
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.layout(left + artworkMargin, top + verticalPadding,
                    left + artworkMargin + artworkSize, top + verticalPadding + artworkSize);
        }

        // Layout title / subtitle
        titleView.layout(textLeft + titleStartMargin, textTop,
                textRight, textTop + titleHeight);

        // Moves below the title even when it is empty, using the title's last measured height.
        textTop += titleHeight + subtitleSpacing;

        if (hasSubtitle) {
            subtitleView.layout(textLeft + titleStartMargin, textTop,
                    textRight, textTop + subtitleView.getMeasuredHeight());
        }

        // Selected: a pending request slides the button in from its current offset to full width.
        // Otherwise, while no animator runs, the offset is pinned at full width. With right 400
        // and width 160, the button spans 240 to 400.
        if (isSelected()) {
            // A pending request is not started while another animator runs; the flag stays set for
            // a later pass.
            if (buttonAnimationPending && !isButtonAnimating) {
                animateButtonShow(getButtonAddOffset(), buttonWidth);
                buttonAnimationPending = false;
            }
            if (!isButtonAnimating) {
                setButtonAddOffset(buttonWidth);
                actionButton.setVisibility(View.VISIBLE);
            }
            // The left edge is right minus the offset, so an offset of 80 puts half of a 160 px
            // button past the right edge.
            actionButton.layout(right - getButtonAddOffset(), top, right - getButtonAddOffset() +
                    buttonWidth, bottom);
        } else {
            // Not selected: a pending request slides the offset to 0. The button is laid out only
            // while it animates, and otherwise stays GONE after the hide ends.
            if (buttonAnimationPending && !isButtonAnimating) {
                animateButtonHide(getButtonAddOffset(), 0);
                buttonAnimationPending = false;
            }
            if (isButtonAnimating) {
                actionButton.layout(right - getButtonAddOffset(), top, right - getButtonAddOffset() +
                        buttonWidth, bottom);
            }
        }
    }

    // Getters
    public RealTimesFeaturedTrackViewAudioState getAudioState() {
        return audioState;
    }

    /**
     * Read by layout for the start point of each new animation and for the button's position.
     */
    public int getButtonAddOffset() {
        return buttonAddOffset;
    }

    @Override
    protected void bindMediaEntity(MediaEntity entity) {
        // The entity must be a MediaItem; any other type throws ClassCastException here.
        MediaItem mediaEntity = (MediaItem) entity;

        // Get item's artwork and update artwork view
        URL artworkUrl = mediaEntity.getArtworkURL();
        // The placeholder is set first, so it shows while the image loads and when there is no
        // artwork URL.
        artworkView.setPlaceholderBackgroundColor(placeholderColor);
        artworkView.setPlaceholderImage(DrawableIds.placeholderDrawable);
        if (artworkUrl != null) {
            artworkView.setImageURL(artworkUrl);
        }
        artworkView.setBadge(0);

        // Handle title, subtitle
        if (IMPUtil.isNotEmpty(mediaEntity.getTitle())) {
            titleView.setText(mediaEntity.getTitle());
            hasTitle = true;
        } else {
            titleView.setText("");
            hasTitle = false;
        }
        // The subtitle is the item's artist.
        String subtitle = mediaEntity.getArtist();
        if (IMPUtil.isNotEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            hasSubtitle = true;
        } else {
            subtitleView.setText("");
            hasSubtitle = false;
        }

        // Every bound tile gets the same view id.
        setId(ResourceIds.featuredTrackTile);
    }

    @Override
    public void onClick(View view) {
        // Only the action button reports a click; the tile's own clicks are left to the base
        // class.
        if (view == actionButton) {
            notifyClick(0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN sets pressed; it is cleared by drawBackground, not by UP or CANCEL, and
        // the event still goes to the base class.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = true;
        }

        return super.onTouch(v, event);
    }

    public void setAudioState(RealTimesFeaturedTrackViewAudioState audioState) {
        // Records the previous activity before overwriting the state. NOT_SELECTED to PREPARING
        // requests the show animation; PAUSED to PREPARING does not, because the button is already
        // shown.
        boolean isActive = isAudioActive();
        this.audioState = audioState;
        switch(audioState) {
            case AUDIO_PLAYING:
                overlayView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                gifView.setVisibility(View.VISIBLE);
                break;
            case AUDIO_PAUSED:
                overlayView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                gifView.setVisibility(View.GONE);
                break;
            case AUDIO_PREPARING:
                overlayView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                gifView.setVisibility(View.GONE);
                if (!isActive) {
                    buttonAnimationPending = true;
                }
                break;
            case AUDIO_DESELECTING:
                overlayView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                gifView.setVisibility(View.GONE);
                // Always requests an animation; layout turns it into a hide when the tile is no
                // longer selected.
                buttonAnimationPending = true;
                break;
            case AUDIO_NOT_SELECTED:
                overlayView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                gifView.setVisibility(View.GONE);
                // Hides the button at once and drops any pending request, so no slide-out plays;
                // buttonAddOffset keeps its last value.
                actionButton.setVisibility(View.GONE);
                buttonAnimationPending = false;
                break;
        }
    }

    /**
     * Called by the animators on every frame through the property name "buttonAddOffset", so
     * renaming it stops the animation.
     */
    public void setButtonAddOffset(int buttonAddOffset) {
        this.buttonAddOffset = buttonAddOffset;
    }

    public void setShowPremiumBadge(boolean showPremiumBadge) {
        this.showPremiumBadge = showPremiumBadge;
    }

    /**
     * Drives the visibility of the overlay, GIF and spinner, and when the button animates.
     */
    public enum RealTimesFeaturedTrackViewAudioState {
        AUDIO_PLAYING,
        AUDIO_PAUSED,
        AUDIO_PREPARING,
        AUDIO_DESELECTING,
        AUDIO_NOT_SELECTED
    }

    /**
     * Paints the press tint over the whole tile, then clears pressed, so the tint lasts one
     * background draw unless another ACTION_DOWN arrives.
     */
    @Override
    protected void drawBackground(Canvas canvas, int left, int top, int right, int bottom) {
        int tintColor = getCurrentTintColor();
        if (tintColor != Color.TRANSPARENT) {
            tintPaint.setColor(tintColor);
            tintPaint.setStyle(Paint.Style.FILL);
            Rect rect = getCurrentTintRect();
            // Drawn before pressed is cleared, so the tint is on this frame and gone from the next
            // one.
            canvas.drawRect(rect, tintPaint);

            // Disable pressed
            pressed = false;
        }
    }

    @Override
    public void onComplete() {

    }
}
