package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the collage border below the cells: its colour, or its texture tiled, over the whole
 * view. Without a border nothing is drawn.
 */
class BorderPreviewView extends View {

    private PhotoCollageBorder border;
    private Paint paint;

    BorderPreviewView(Context context) {
        super(context);
    }

    void setBorder(PhotoCollageBorder border) {
        this.border = border;
        paint = null;
        if (border != null) {
            if (border.getType() == PhotoCollageBorder.Type.TEXTURE && border.getSource() != null) {
                paint = CollageDrawUtils.createTexturePaint(border.getSource(), getResources());
            } else {
                paint = new Paint();
                paint.setColor(border.getColor());
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (border != null && paint != null) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
