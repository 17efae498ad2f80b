/*
 * Thumbnail view that shows selection and highlight by swapping the border drawn as its frame
 * background and by toggling a selected overlay and a checkmark. createImageView loads the three
 * border drawables and stacks the child views. setHighlighted and setItemSelected post their work
 * through runOnUi, where the border is chosen from the highlighted, selected and marked state.
 * Subclasses supply the layout and image ids, and an inner Runnable redraws the default border and
 * registers message listeners for a view holder.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.UiUtils;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.ui.view.ThumbnailView;

import app.bus.MessageBus;
import app.gallery.ThumbnailCursorAdapter;
import app.thumbnail2.StateImageView;

public abstract class SelectableThumbnailView extends MediaBaseThumbnailView {
    protected FrameLayout thumbnailFrame;
    private Drawable defaultBorder;
    private Drawable highlightBorder;
    private Drawable selectedBorder;
    private View selectedOverlay;
    private ImageView checkmark;

    public SelectableThumbnailView(Activity context) {
        super(context);
    }

    /**
     * Forwards to the private applyBorder, giving the inner task a plain static entry point to
     * draw on its outer view.
     */
    static void applyBorderFor(SelectableThumbnailView self, View parent, GradientDrawable drawable) {
        self.applyBorder(parent, drawable);
    }

    protected abstract int getLayoutResourceId();

    protected abstract int getThumbnailFixedImageResourceId();

    protected abstract int getThumbnailImageResourceId();

    /**
     * Marked takes priority over highlighted. A marked item gets the selected border, a
     * highlighted-only item gets the highlight border, and anything else gets the default border.
     * The background is then cast to GradientDrawable, so all three border drawables must be
     * gradient shapes.
     */
    private void updateHighlight(boolean highlighted) {
        Drawable border;

        if (highlighted && !this.isMarked()) {
            border = highlightBorder;
        } else {
            if (isMarked()) {
                border = selectedBorder;
            } else {
                border = defaultBorder;
            }
        }

        UiUtils.setViewBackground(thumbnailFrame, border);
        GradientDrawable gradientDrawable = (GradientDrawable) thumbnailFrame.getBackground();
        applyBorder(thumbnailFrame, gradientDrawable);
    }

    /**
     * Updates the base selected state first, then the border. The overlay and checkmark are shown
     * or hidden together, and GONE means they take no layout space when hidden.
     */
    private void updateSelection(boolean selected) {
        super.setItemSelected(selected);

        Drawable border = selected ? selectedBorder : defaultBorder;
        UiUtils.setViewBackground(thumbnailFrame, border);
        this.setSelectedViewVisibility(selected);

        View border2 = thumbnailFrame;
        final GradientDrawable tag = (GradientDrawable) thumbnailFrame.getBackground();
        this.applyBorder(border2, tag);
    }

    private void applyBorder(View v, GradientDrawable drawable) {
        UiUtils.setViewBackground(v, drawable);
    }

    private void setSelectedViewVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        selectedOverlay.setVisibility(visibility);
        checkmark.setVisibility(visibility);
    }

    @Override
    public void attachItemHandle(CollectionItem item, ThumbnailView.ItemToken from) {
        super.attachItemHandle(item, from);
        refreshMarks();
    }

    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlay;
    }

    protected void ellipsizeText(TextView view) {
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Both returned values come from widthMeasureSpec, so height follows width and
     * heightMeasureSpec is ignored. A width spec of exactly 200px gives a 200 by 200 view.
     */
    protected int[] squareMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = widthMeasureSpec, height = widthMeasureSpec;
        return new int[]{width, height};
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int[] measurements = squareMeasure(widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(measurements[0], measurements[1]);
    }

    protected Drawable loadDefaultBorder(Context context) {
        return context.getResources().getDrawable(R.drawable.common_thumbborder);
    }

    /**
     * Goes through runOnUi because updateHighlight changes view backgrounds, which Android allows
     * only on the UI thread.
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        runOnUi(() -> updateHighlight(highlighted));
    }

    @Override
    public void setItemSelected(boolean selected) {
        runOnUi(() -> updateSelection(selected));
    }

    /**
     * Returns this so the call can be chained.
     */
    public SelectableThumbnailView disableMarks() {
        setMarksEnabled(false);
        return this;
    }

    /**
     * Reuses the holder's task only when the holder is recyclable and already has one. Otherwise
     * it builds a fresh task bound to this view's context.
     */
    @Override
    public ThumbnailBorderTask getTouchCallback(ThumbnailCursorAdapter.ThumbnailViewHolder holder) {
        ThumbnailBorderTask task = holder.getImageTask();

        if (holder.isRecyclable() && task != null) {
            return task;
        }

        return new ThumbnailBorderTask(getContext());
    }

    @Override
    protected ImageView createImageView(Activity context) {
        // The borders are loaded before inflation because the update methods read these fields.
        // The default border goes through loadDefaultBorder so subclasses can replace it.
        highlightBorder = context.getResources().getDrawable(R.drawable.common_thumbborder_highlighted);
        selectedBorder = context.getResources().getDrawable(R.drawable.common_thumbborder_selected);
        defaultBorder = loadDefaultBorder(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        thumbnailFrame = (FrameLayout) inflater.inflate(getLayoutResourceId(), this, true);
        checkmark = (ImageView) inflater.inflate(R.layout.vwthumbnailselectedcheckmark, thumbnailFrame, false);
        selectedOverlay = inflater.inflate(getSelectedOverlayLayout(), thumbnailFrame, false);

        // Later children draw on top in the frame, so the order is upload-state icon, then
        // selected overlay, then the checkmark above both.
        StateImageView uploadIcon = marks.createView(context);
        uploadIcon.resetMatrix();

        thumbnailFrame.addView(uploadIcon);
        thumbnailFrame.addView(selectedOverlay);
        thumbnailFrame.addView(checkmark);

        // The image view is looked up by the subclass id after inflation, so the layout must
        // contain a view with that id.
        return (ImageView) findViewById(getThumbnailImageResourceId());
    }

    /**
     * Runnable that resets the frame to the default border on the UI thread, then registers
     * message listeners on the shared MessageBus.
     */
    public class ThumbnailBorderTask implements Runnable {
        private Context context;
        private GradientDrawable border;
        private MessageBus imageRequest;
        private ThumbnailView thumbnailView;

        public ThumbnailBorderTask(Context context) {
            this.context = context;
            this.imageRequest = MessageBus.getInstance();
            this.thumbnailView = (ThumbnailView) getThumbnailView();
        }

        private void drawBorder() {
            applyBorderFor(SelectableThumbnailView.this, thumbnailFrame, border);
        }

        private void drawBorderOnUiThread() {
            runOnUi(this::drawBorder);
        }

        /**
         * Two tasks are equal when the other task's stored thumbnail view is the same instance as
         * this outer view's current thumbnail view.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof ThumbnailBorderTask &&
                    ((ThumbnailBorderTask) obj).thumbnailView == getThumbnailView();
        }

        /**
         * Loads the border drawable on whatever thread runs the task and draws it through the UI
         * thread, then registers the listeners. The drawable is reloaded on every run.
         */
        @Override
        public void run() {
            Resources resources = context.getResources();
            border = (GradientDrawable) resources.getDrawable(R.drawable.common_thumbborder);

            drawBorderOnUiThread();
            registerMessageListeners(imageRequest);
        }
    }
}
