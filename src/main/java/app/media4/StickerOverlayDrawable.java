/*
 * Renders one sticker overlay: the constructor takes the sticker image from a file path or,
 * without one, from a resource ID, fixes the drawable's bounds at its intrinsic size and exposes
 * that size as the base dimensions; draw paints it with the renderer's current alpha.
 */
package app.media4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.altarel.IMP.stickeredphotoeditor.OverlayRenderer;
import com.altarel.IMP.stickeredphotoeditor.StickerOverlay;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlay;
import com.altarel.realtimes.Sticker;

public final class StickerOverlayDrawable extends OverlayRenderer {
    private float width;
    private float height;
    private Drawable drawable;

    /**
     * The overlay must be a StickerOverlay, since it is cast. A missing sticker leaves no drawable
     * and a 0 by 0 size, so draw paints nothing.
     */
    public StickerOverlayDrawable(@NonNull Context context, @NonNull StickeredPhotoOverlay overlay) {
        super(overlay);
        Sticker sticker = ((StickerOverlay)overlay).getSticker();
        if (sticker != null) {
            String resourcePath = sticker.getResourcePath();
            if (resourcePath != null) {
                this.drawable = Drawable.createFromPath(resourcePath);
            } else {
                this.drawable = context.getResources().getDrawable(sticker.getResourceId());
            }

            this.width =  (float)this.drawable.getIntrinsicWidth();
            this.height = (float)this.drawable.getIntrinsicHeight();
            // Bounds start at the origin, so draw paints at the canvas's current origin.
            this.drawable.setBounds(0, 0, (int)this.width, (int)this.height);
        } else {
            this.height = 0.0F;
            this.width = 0.0F;
        }

    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (this.drawable != null) {
            this.drawable.setAlpha(this.getAlpha());
            this.drawable.draw(canvas);
        }

    }

    @Override
    protected float getBaseWidth() {
        return this.width;
    }

    @Override
    protected float getBaseHeight() {
        return this.height;
    }
}
