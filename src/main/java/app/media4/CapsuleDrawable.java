/*
 * Draws a filled capsule across its bounds: a band whose left and right ends are half circles as
 * wide as the bounds are tall, painted with the drawable's own color and alpha.
 */
package app.media4;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

public class CapsuleDrawable extends ColorDrawable {
	private Path path;
	private RectF rect; 
	private Paint paint;
	
	public CapsuleDrawable(int color) { 
		super(color); 
		path = new Path();
		rect = new RectF();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override 
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		
		// Bounds 0,0,100,20 give capsuleSize 20: the top and bottom lines reach x 20 and 80, and
		// the end arcs use rectangles spanning x 0..20 and 80..100.
		int capsuleSize = bounds.bottom - bounds.top;
		

		path.reset();
		path.moveTo(bounds.left + capsuleSize, bounds.top);
		path.lineTo(bounds.right - capsuleSize, bounds.top);
		
		rect.top = bounds.top;
		rect.right = bounds.right;
		rect.bottom = bounds.bottom;
		rect.left = rect.right - capsuleSize;
		
		path.arcTo(rect, 270, 180);
		path.lineTo(bounds.left + capsuleSize, bounds.bottom);
		
		rect.top = bounds.top;
		rect.left = bounds.left;
		rect.bottom = bounds.bottom;
		rect.right = rect.left + capsuleSize;
		path.arcTo(rect, 90, 180);
		
		paint.setColor(getColor());
		// Set after the color because Paint.setColor also replaces the paint's alpha.
		paint.setAlpha(getAlpha());
		canvas.drawPath(path, paint);
	}
}
