/*
 * Draws an image clipped to a circle inside a border ring. setSize places the ring in view pixels,
 * and layoutImage places the image circle in bitmap pixels. drawContent strokes the ring, then
 * draws the image circle through the shader matrix so both line up.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class CircleShapeView extends ShapeImageBase {

    private int imageRadius;

    private float borderRadius;

    private float centerX;

    private float centerY;

    private float center;

    @Override
    public void layoutImage(int bitmapWidth, int bitmapHeight, float viewEffectiveWidth, float viewEffectiveHeight, float scale, float dx, float dy) {
        centerX = Math.round((bitmapWidth) / 2f);
        centerY = Math.round((bitmapHeight) / 2f);

        // The radius is in bitmap pixels, because dividing by scale undoes the matrix scaling. For
        // example, effective width 100 and scale 0.5 give round(100/0.5/2 + 0.5) = round(100.5) =
        // 101.
        imageRadius = Math.round(viewEffectiveWidth/scale/2f+.5f);
    }

    @Override
    public void drawContent(Canvas canvas, Paint shaderPaint, Paint borderPaint) {

        canvas.drawCircle(center, center, borderRadius, borderPaint); //start the ring

        canvas.save();
        // Concatenating the shader matrix maps bitmap coordinates onto the view, so the circle
        // matches the shader's bitmap. save and restore keep this transform from affecting later
        // drawing.
        canvas.concat(shaderMatrix);
        canvas.drawCircle(centerX, centerY, imageRadius, shaderPaint);
        canvas.restore();
    }

    @Override
    public void reset() {
        centerX = centerY = imageRadius = 0;
    }

    @Override
    public void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        super.initAttributes(context, attrs, defStyle);
        // This runs after the base class reads the siSquare attribute, overriding it to true so
        // setSize always squares the view.
        this.borderOverlay = true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);

        center = Math.round((viewWidth) / 2f);//center
        // The stroke is centred on the path, so the ring is inset by half the border width. For
        // example, viewWidth 100 and border 10 give a radius of 45, so the stroke spans 40 to 50.
        borderRadius = Math.round((viewWidth - borderWidth) / 2f); //radius of ring
    }

    public final float getBorderRadius() {
        return borderRadius;
    }


    public final void setBorderRadius(float borderRadius) {
        this.borderRadius = borderRadius;
    }
}
