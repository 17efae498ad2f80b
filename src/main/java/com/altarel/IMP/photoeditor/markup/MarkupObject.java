/*
 * Defines the base for editable markup items: a kind (freehand path or shape), the Paint used to
 * draw it, and a selection flag. Subclasses return a MarkupObject from resize, rotate and
 * translate, and the caller puts that result into its list in place of the original. hitTest
 * reports which part of the item, if any, lies under a point.
 */
package com.altarel.IMP.photoeditor.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class MarkupObject {
	
	/**
	 * Part of an item under a touch point; NONE means the point misses it.
	 */
	public enum ObjectPart {
		NONE, OBJECT, RESIZE, ROTATE
	}
	
	public enum MarkupType {
		PATH, SHAPE;
		
		public boolean isShape() {
			return this == SHAPE;
		}
	};
	
	public final MarkupType type;
	/**
	 * Final only as a reference: the Paint itself can still be changed by whoever shares it.
	 */
	public final Paint paint;
	public boolean selected;

	public MarkupObject(MarkupType type, Paint paint) {
		this.type = type;
		this.paint = paint;
	}
	
	/**
	 * Bounds form a size-by-size square with its top-left at (x, y); for example x=10, y=20,
	 * size=32 gives Rect(10, 20, 42, 52).
	 */
	protected void drawIcon(Drawable icon, Canvas canvas, int x, int y,
			int size) {
		icon.setBounds(new Rect(x, y, x + size, y + size));
		icon.draw(canvas);
	}
	
	public abstract MarkupObject resize(float d);
	public abstract MarkupObject rotate(float o);
	public abstract MarkupObject translate(float dx, float dy);
	public abstract void draw(Canvas canvas);
	public abstract ObjectPart hitTest(float x, float y);
}
