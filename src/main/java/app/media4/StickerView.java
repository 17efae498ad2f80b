/*
 * A custom view that draws sticker overlays one on top of another. setLayout builds an
 * OverlayRenderer for each overlay in an OverlayCollection, skipping overlays for which the
 * factory returns null, then sizes the renderers and requests a redraw. onLayout resizes them
 * again to the padded content area. Each renderer draws through its own matrix, with the canvas
 * saved and restored around it. Measurement resolves only the suggested minimum size against the
 * parent's spec.
 */
package app.media4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.altarel.IMP.stickeredphotoeditor.OverlayCollection;
import com.altarel.IMP.stickeredphotoeditor.OverlayRenderer;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlay;

import java.util.ArrayList;
import java.util.List;

public final class StickerView extends View {
    private OverlayCollection layout;

    private List<OverlayRenderer> overlays = new ArrayList<>(0);

    private void layoutOverlays() {
        int paddingX = getPaddingLeft();
        int paddingY = getPaddingTop();
        // The max keeps right and bottom from falling inside the padding, so a view smaller than
        // its padding gets a content size of 0 rather than a negative one. For example, width 10
        // with padding 8 on each side gives right 8 and width 0.
        int right = Math.max(getWidth() - getPaddingRight(), paddingX);
        int bottom = Math.max(getHeight() - getPaddingBottom(), paddingY);

        for (OverlayRenderer renderer : overlays) {
            int contentWidth = Math.max(right - paddingX, 0);
            int contentHeight = Math.max(bottom - paddingY, 0);

            renderer.setContentSize(contentWidth, contentHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (OverlayRenderer renderer : overlays) {
            Matrix m = renderer.getMatrix();

            // Saving and restoring around each overlay keeps one renderer's matrix from carrying
            // over to the next.
            canvas.save();
            canvas.concat(m);
            renderer.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutOverlays();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    public void setLayout(OverlayCollection layout) {
        this.layout = layout;

        if (layout != null) {
            Context context = getContext();
            List<StickeredPhotoOverlay> newList = layout.getOverlays();

            // The renderer list is rebuilt from scratch on every call, so renderers for a previous
            // layout are discarded.
            overlays.clear();
            for (StickeredPhotoOverlay overlay : newList) {
                OverlayRenderer renderer = OverlayRenderer.create(context, overlay);
                if (renderer != null) {
                    overlays.add(renderer);
                }
            }
            // Before the first layout pass, getWidth and getHeight are 0; onLayout sizes the
            // renderers again once real dimensions exist.
            layoutOverlays();
        } else {
            overlays.clear();
        }
        invalidate();
    }

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
