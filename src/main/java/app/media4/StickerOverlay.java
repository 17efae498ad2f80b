/*
 * Loads the drawable of a sticker overlay once, in the constructor, and draws it at the overlay's
 * alpha. The drawable's intrinsic size is reported to the base renderer as the content size. The
 * size stays zero when there is no sticker or the drawable cannot be loaded, and draw then does
 * nothing.
 */
package app.media4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.altarel.IMP.activity.photocollageeditor.OverlayRenderer;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageOverlay;
import com.altarel.realtimes.Sticker;

/**
 * Renders the sticker of a photo collage overlay.
 */
public final class StickerOverlay extends OverlayRenderer
{
    private float stickerWidth, stickerHeight;
    private Drawable stickerDrawable;

    public StickerOverlay(
        @NonNull Context context,
        @NonNull PhotoCollageOverlay overlay)
    {
        super(overlay);

        // The overlay must be a sticker overlay. Any other type throws ClassCastException here.
        Sticker sticker = ((com.altarel.IMP.activity.photocollageeditor.StickerOverlay)overlay).getSticker();

        if (sticker != null)
        {
            String resourcePath = sticker.getResourcePath();

            // A file path takes precedence; the resource id is used only when the path is null.
            stickerDrawable = resourcePath != null ?
                Drawable.createFromPath(resourcePath) : ContextCompat.getDrawable(context, sticker.getResourceId());

            if (stickerDrawable != null)
            {
                stickerWidth = stickerDrawable.getIntrinsicWidth();
                stickerHeight = stickerDrawable.getIntrinsicHeight();
                // Bounds start at the origin and match the intrinsic size, so the drawable fills
                // exactly the content box the base renderer is told about.
                stickerDrawable.setBounds(0, 0, (int)stickerWidth, (int)stickerHeight);
            }
        }
        else
        {
            stickerHeight = stickerWidth = 0;
        }
    }

    @Override
    protected float getContentWidth()
    {
        return stickerWidth;
    }

    @Override
    protected float getContentHeight()
    {
        return stickerHeight;
    }

    @Override
    public void draw(@NonNull Canvas canvas)
    {
        if (stickerDrawable != null)
        {
            // Alpha is set again before every draw, using whatever getAlpha returns at that
            // moment.
            stickerDrawable.setAlpha(getAlpha());
            stickerDrawable.draw(canvas);
        }
    }
}
