package com.altarel.IMP.photoeditor.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * A selectable shape centred on (cx, cy) with a size and a rotation in degrees. A selected shape
 * shows its resize handle at its lower right corner and, when it has one, its rotate handle at
 * its upper right corner; hits on a handle are reported before hits on the shape.
 */
public abstract class ShapeObject extends MarkupObject {
	private static final float MIN_SIZE = 5.0f;

	public final float cx;
	public final float cy;
	public final float size;
	public final float rotation;
	protected final Drawable resizeIcon;
	protected final Drawable rotateIcon;

	protected ShapeObject(Paint paint, float cx, float cy, float size, float rotation,
			Drawable resizeIcon, Drawable rotateIcon) {
		super(MarkupType.SHAPE, new Paint(paint));
		this.cx = cx;
		this.cy = cy;
		this.size = Math.max(MIN_SIZE, size);
		this.rotation = rotation;
		this.resizeIcon = resizeIcon;
		this.rotateIcon = rotateIcon;
	}

	protected abstract ShapeObject copy(float cx, float cy, float size, float rotation);

	protected abstract void drawShape(Canvas canvas);

	@Override
	public MarkupObject resize(float d) {
		return copy(cx, cy, size + d, rotation);
	}

	@Override
	public MarkupObject rotate(float o) {
		return copy(cx, cy, size, rotation + o);
	}

	@Override
	public MarkupObject translate(float dx, float dy) {
		return copy(cx + dx, cy + dy, size, rotation);
	}

	private int handleSize() {
		return (int) Math.max(24, paint.getStrokeWidth() * 3);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.rotate(rotation, cx, cy);
		drawShape(canvas);
		canvas.restore();
		if (selected) {
			int h = handleSize();
			float half = size / 2;
			if (resizeIcon != null) {
				drawIcon(resizeIcon, canvas, (int) (cx + half - h / 2), (int) (cy + half - h / 2), h);
			}
			if (rotateIcon != null) {
				drawIcon(rotateIcon, canvas, (int) (cx + half - h / 2), (int) (cy - half - h / 2), h);
			}
		}
	}

	@Override
	public ObjectPart hitTest(float x, float y) {
		float half = size / 2;
		int h = handleSize();
		if (selected && resizeIcon != null && Math.abs(x - (cx + half)) <= h && Math.abs(y - (cy + half)) <= h) {
			return ObjectPart.RESIZE;
		}
		if (selected && rotateIcon != null && Math.abs(x - (cx + half)) <= h && Math.abs(y - (cy - half)) <= h) {
			return ObjectPart.ROTATE;
		}
		// The point is turned back by the shape's rotation before it is tested.
		double angle = Math.toRadians(-rotation);
		float px = (float) (cx + (x - cx) * Math.cos(angle) - (y - cy) * Math.sin(angle));
		float py = (float) (cy + (x - cx) * Math.sin(angle) + (y - cy) * Math.cos(angle));
		return contains(px, py) ? ObjectPart.OBJECT : ObjectPart.NONE;
	}

	protected boolean contains(float x, float y) {
		float half = size / 2 + paint.getStrokeWidth() / 2;
		return Math.abs(x - cx) <= half && Math.abs(y - cy) <= half;
	}
}
