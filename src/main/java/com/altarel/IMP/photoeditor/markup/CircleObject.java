package com.altarel.IMP.photoeditor.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * A circle of the given radius centred on (cx, cy); its size is the diameter, and it has no
 * rotate handle.
 */
public class CircleObject extends ShapeObject {
	public CircleObject(Paint paint, float cx, float cy, float radius, Drawable resizeIcon) {
		super(paint, cx, cy, radius * 2, 0, resizeIcon, null);
	}

	@Override
	protected ShapeObject copy(float cx, float cy, float size, float rotation) {
		CircleObject copy = new CircleObject(paint, cx, cy, size / 2, resizeIcon);
		copy.selected = selected;
		return copy;
	}

	@Override
	protected void drawShape(Canvas canvas) {
		canvas.drawCircle(cx, cy, size / 2, paint);
	}

	@Override
	protected boolean contains(float x, float y) {
		float r = size / 2 + paint.getStrokeWidth() / 2;
		return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r;
	}
}
