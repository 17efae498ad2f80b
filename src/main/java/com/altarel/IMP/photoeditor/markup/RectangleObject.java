/*
 * Draws a square markup shape; ShapeObject moves, resizes, rotates and hit-tests it and calls back
 * into copy and drawShape for each change and each frame.
 */
package com.altarel.IMP.photoeditor.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * A square of side size centred on (cx, cy), rotatable.
 */
public class RectangleObject extends ShapeObject {
	public RectangleObject(Paint paint, float cx, float cy, float size, float rotation,
			Drawable resizeIcon, Drawable rotateIcon) {
		super(paint, cx, cy, size, rotation, resizeIcon, rotateIcon);
	}

	@Override
	protected ShapeObject copy(float cx, float cy, float size, float rotation) {
		RectangleObject copy = new RectangleObject(paint, cx, cy, size, rotation, resizeIcon, rotateIcon);
		// Carrying the selection over keeps the handles showing after each translate, resize or
		// rotate.
		copy.selected = selected;
		return copy;
	}

	@Override
	protected void drawShape(Canvas canvas) {
		// Drawn unrotated about the centre; ShapeObject.draw has already turned the canvas by
		// rotation about (cx, cy).
		float half = size / 2;
		canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
	}
}
