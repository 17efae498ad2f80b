package com.altarel.IMP.photoeditor.markup;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A freehand stroke, drawn with a copy of the paint it was made with. Strokes are not selectable,
 * so they never report a hit and do not resize or rotate.
 */
public class PathObject extends MarkupObject {
	private final Path path;

	public PathObject(Path path, Paint paint) {
		super(MarkupType.PATH, new Paint(paint));
		this.path = path;
	}

	@Override
	public MarkupObject resize(float d) {
		return new PathObject(new Path(path), paint);
	}

	@Override
	public MarkupObject rotate(float o) {
		return new PathObject(new Path(path), paint);
	}

	@Override
	public MarkupObject translate(float dx, float dy) {
		Path moved = new Path(path);
		Matrix matrix = new Matrix();
		matrix.setTranslate(dx, dy);
		moved.transform(matrix);
		return new PathObject(moved, paint);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public ObjectPart hitTest(float x, float y) {
		return ObjectPart.NONE;
	}
}
