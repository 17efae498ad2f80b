package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.annotation.NonNull;


/**
 * Draws one overlay through a matrix that maps content pixels to canvas pixels. The matrix is
 * cached and rebuilt only when matrixDirty is false.
 */
public abstract class OverlayRenderer {

	private final PhotoCollageOverlay overlay;
	private int alpha;
	private int x;
	private int y;
	private float scale;
	private final Matrix matrix;
	private final Matrix inverseMatrix;
	private boolean matrixDirty;

	public OverlayRenderer(@NonNull PhotoCollageOverlay overlay) {
		this.overlay = overlay;
		this.alpha = 255;
		// A negative scale means the overlay's own scaleX and scaleY are used. Any non-negative
		// value overrides both axes.
		this.scale = -1f;
		this.matrix = new Matrix();
		this.inverseMatrix = new Matrix();
		this.matrixDirty = false;
	}

	/**
	 * Returns null for a null overlay or for any type other than STICKER.
	 */
	public static OverlayRenderer create(@NonNull Context context, PhotoCollageOverlay overlay) {
		OverlayRenderer result = null;

		if (overlay != null) {
			switch (overlay.getType()) {
				case STICKER:
					result = new app.media4.StickerOverlay(context, overlay);
					break;
			}
		}

		return result;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setScale(float scale) {
		if (this.scale != scale) {
			this.scale = scale;
			// Here false means the matrix must be rebuilt. Only a changed value triggers the
			// rebuild.
			matrixDirty = false;
		}
	}

	public abstract void draw(@NonNull Canvas canvas);

	protected abstract float getContentHeight();

	protected abstract float getContentWidth();

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public void setPosition(int x, int y) {
		if (x != this.x || y != this.y) {
			this.x = x;
			this.y = y;
			matrixDirty = false;
		}
	}

	/**
	 * Refreshed only inside getMatrix, so call getMatrix first to get an inverse that matches the
	 * current state.
	 */
	public Matrix getInverseMatrix() {
		return inverseMatrix;
	}

	@NonNull
	public Matrix getMatrix() {
		// Content width and height must be non-zero, otherwise the divisions below yield infinite
		// or NaN factors.
		if (!matrixDirty) {
			//
			// x/y are canvas coordinates
			//

			float cx = x;
			float cy = y;

			//
			// Overlay translate/rotate/scale are normalized values and must be
			// translated for canvas coordinates
			//

			float contentWidth = getContentWidth();
			float contentHeight = getContentHeight();
			float contentAspectRatio = contentWidth / contentHeight;

			float scale = this.scale;
			float sx = scale < 0f ? this.overlay.getScaleX() : scale;
			float sy = scale < 0f ? this.overlay.getScaleY() : scale;
			float r = this.overlay.getRotation();
			float tx = this.overlay.getX();
			float ty = this.overlay.getY();

			//
			// We need to render the middle part so that is is in the
			// center of the local coordinate system.
			//
			// Since local coordinates will be in pixels, but the transform applied
			// on them will be in normalized units, we must account for content aspect ratio.
			//
			// To emulate aspect fit we need to 'pre' transform so that for example
			// if the content is in landscape aspect ratio, we must multiply x by
			// the aspect ratio value so the result will be in a locally square coordinate system.
			// Then post transforms will keep the shape but since canvas is landscape, the came will be
			// fit ta aspec fit.
			//
			// Also account for zoom
			//

			this.matrix.reset();

			// Worked example with content 200x100 (aspect 2): the centering moves corner (200,100)
			// to (100,50), and the scale turns it into (1,0.5). The wide axis spans -1..1 and the
			// shape is kept.
			this.matrix.postTranslate(-contentWidth / 2f, -contentHeight / 2f);
			this.matrix.postScale((1f / contentWidth) * contentAspectRatio, (1f / contentHeight));
			this.matrix.postRotate(r);
			// x and y act as the canvas extent. With x=1000 and sx=0.5, a half-width unit becomes
			// 500 px, and tx=0.5 places the center at 500.
			this.matrix.postScale(sx * cx, sy * cy);
			this.matrix.postTranslate(tx * cx, ty * cy);

			// Matrix.invert returns false and fails when x, y or the scale is 0.
			this.matrix.invert(inverseMatrix);

			matrixDirty = true;
		}

		return matrix;
	}

	@NonNull
	public PhotoCollageOverlay getOverlay() {
		return overlay;
	}

	public void invalidateMatrix() {
		matrixDirty = false;
	}


}
